/*
 * Base class for state and action events. It stamps the creation time in milliseconds, and
 * sendOnce hands the event to dispatch at most once, logging and skipping any later call.
 */
package com.draratro.snei.np.android.sso.share.telemetry.analytics;

import com.draratro.snei.np.android.sso.share.util.NpLog;

public abstract class TelemetryEvent {
    public static final String MARKER_A = TelemetryEvent.class.getCanonicalName() + "@LKE";
    public static final String MARKER_B = TelemetryEvent.class.getCanonicalName() + "@Oeu";

    public final long timestamp; // ms
    public boolean sent;

    public TelemetryEvent() {
        this.timestamp = System.currentTimeMillis();
        this.sent = false;
    }

    public abstract void dispatch(AaLibDelegate delegate);

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * sent is set only after dispatch returns, so if dispatch throws, the event stays unsent and a
     * later call tries again.
     */
    public void sendOnce(AaLibDelegate delegate) {
        if (this.sent) {
            NpLog.trace("AA(core)", "Already sent. %s", this);
            return;
        }

        dispatch(delegate);
        this.sent = true;
    }
}
