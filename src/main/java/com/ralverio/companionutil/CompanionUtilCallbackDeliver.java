package com.ralverio.companionutil;

import android.os.Handler;

/**
 * CompanionUtilCallbackDeliver
 * Delivers result codes to the registered listener on the handler's thread.
 */
public class CompanionUtilCallbackDeliver {

    /**
     * When null, deliver drops every result code.
     */
    public final ICompanionUtilManagerOnCallbackListener listener;
    public final Handler mHandler;

    /**
     * Create a new instance of callbackDeliver.
     * @param listener registered callback listener.
     */
    public CompanionUtilCallbackDeliver(final ICompanionUtilManagerOnCallbackListener listener) {
        this.listener = listener;
        // Handler() binds to the Looper of the constructing thread. Callbacks run on that thread,
        // which must already have a Looper.
        mHandler = new Handler();
    }

    /**
     * Call an event to the listener in order to safely post event to the many threads.
     * @param resultCode resultCode
     */
    public void deliver(final int resultCode) {
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    listener.resultCallback(resultCode);
                }
            });
        }
    }

}
