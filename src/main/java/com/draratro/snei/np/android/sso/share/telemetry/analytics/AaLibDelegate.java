package com.draratro.snei.np.android.sso.share.telemetry.analytics;

import java.util.HashMap;

/**
 * Where telemetry events go: page states and actions with their context data.
 */
public interface AaLibDelegate {

    void trackState(String state, HashMap<String, Object> contextData);

    void trackAction(String action, HashMap<String, Object> contextData);
}
