package com.draratro.snei.np.android.sso.client.internal.util;

import android.os.Looper;

/**
 * Checked before each operation runs: an operation waits for activities and the network, so it
 * must not run on the main thread.
 */
public final class RuntimeChecker {

    private static final RuntimeChecker INSTANCE = new RuntimeChecker();

    private RuntimeChecker() {
    }

    public static RuntimeChecker getInstance() {
        return INSTANCE;
    }

    public void verify() throws IllegalStateException {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("main thread");
        }
    }
}
