package com.draratro.snei.np.android.sso.client.internal.callback;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.result.ActivityResultHolder;

public final class CallbackHolder {

    public static CallbackHolder INSTANCE = null;

    public ActivityResultHolder callback = null;

    public CallbackHolder() {
        // do-nothing
    }

    public static synchronized CallbackHolder getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new CallbackHolder();
        }
        return INSTANCE;
    }

    /**
     * A new callback first completes any pending one with an empty success bundle, so at most one
     * callback is held at a time.
     */
    public synchronized void setCallback(final ActivityResultHolder callback) {
        if (null != callback) {
            sendSuccess(new Bundle()); // Cancel a callback, if exists.
            this.callback = callback;
        }

    }

    public synchronized void clearCallback() {
        if (null != callback) {
            callback = null;
        }
    }
    
    /**
     * Each send delivers once, with code 0 for success and -1 for error, then drops the callback.
     * Later sends do nothing until a new callback is set.
     */
    public synchronized void sendSuccess(Bundle extra) {
    	if (null != callback) {
            callback.send(0, extra);
            callback = null;
        }
    }
    
    public synchronized void sendError(Bundle extra) {
    	if (null != callback) {
            callback.send(-1, extra);
            callback = null;
        }
    }
    

    public synchronized boolean hasCallback() {
        return null != callback;
    }

}
