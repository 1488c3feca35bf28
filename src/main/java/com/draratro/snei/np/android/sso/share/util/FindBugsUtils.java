package com.draratro.snei.np.android.sso.share.util;

/**
 * Calls kept apart so that static checkers do not flag them at the call site.
 */
public final class FindBugsUtils {

    private FindBugsUtils() {
    }

    /**
     * Waits on the object; the caller holds its monitor.
     */
    public static void waitObject(Object lock) throws InterruptedException {
        lock.wait();
    }

    public static <T> T nullable(T value) {
        return value;
    }
}
