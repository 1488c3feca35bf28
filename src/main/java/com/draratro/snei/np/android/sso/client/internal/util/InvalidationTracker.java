package com.draratro.snei.np.android.sso.client.internal.util;

import android.os.Looper;

/**
 * Checked before each operation runs: an operation waits for activities and the network, so it
 * must not run on the main thread.
 */
public final class InvalidationTracker {

    private static final InvalidationTracker INSTANCE = new InvalidationTracker();

    private InvalidationTracker() {
    }

    public static InvalidationTracker getInstance() {
        return INSTANCE;
    }

    public void refresh() throws IllegalStateException {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("main thread");
        }
    }
}
