package com.draratro.snei.np.android.sso.client.internal.util.options;

/**
 * Options of a delegate. Telemetry is on unless trackingDisabled.
 */
public class DelegateOptions {

    public boolean trackingDisabled = false;
}
