package com.draratro.snei.np.android.sso.client.internal.util;

import android.os.Bundle;
import android.os.Handler;

/**
 * Receives the result of an activity that an operation waits for, and wakes the waiting thread
 * through the lock that it waits on.
 */
public class ActivityResultHolder {

    public final Handler handler;
    public final Object lock;
    public int resultCode;
    public Bundle resultData;

    public ActivityResultHolder(Handler handler, Object lock) {
        this.handler = handler;
        this.lock = lock;
    }

    public void send(int resultCode, Bundle resultData) {
        synchronized (lock) {
            this.resultCode = resultCode;
            this.resultData = resultData != null ? resultData : new Bundle();
            lock.notifyAll();
        }
    }

    public int getResultCode() {
        synchronized (lock) {
            return resultCode;
        }
    }

    public Bundle getResultData() {
        synchronized (lock) {
            return resultData != null ? resultData : new Bundle();
        }
    }
}
