/*
 * Holds a standby command's delay and sends its result to the callback deliverer.
 */
package com.ralverio.companionutil;

public class CompanionUtilServiceCommandStandby {

    public long delay;

    public CompanionUtilCallbackDeliver callbackDeliver;

    public void deliver(int result) {
        callbackDeliver.deliver(result);
    }

    public long getDelay() {
        return delay;
    }
}
