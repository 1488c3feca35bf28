package com.draratro.snei.np.android.sso.client.internal.callback;

import android.app.Activity;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.util.ActivityResultHolder;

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
     * A new callback first cancels any pending one with an empty error bundle, so at most one
     * callback is held at a time.
     */
    public synchronized void setCallback(final ActivityResultHolder callback) {
        if (null != callback) {
            sendError(new Bundle()); // Cancel a callback, if exists.
            this.callback = callback;
        }

    }

    public synchronized void clearCallback() {
        if (null != callback) {
            callback = null;
        }
    }
    
    /**
     * Each send delivers once, with RESULT_OK for success and RESULT_CANCELED for error, then drops
     * the callback.
     * Later sends do nothing until a new callback is set.
     */
    public synchronized void sendSuccess(Bundle extra) {
    	if (null != callback) {
            callback.send(Activity.RESULT_OK, extra);
            callback = null;
        }
    }
    
    public synchronized void sendError(Bundle extra) {
    	if (null != callback) {
            callback.send(Activity.RESULT_CANCELED, extra);
            callback = null;
        }
    }
    

    public synchronized boolean hasCallback() {
        return null != callback;
    }

}
