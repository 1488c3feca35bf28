package com.draratro.snei.np.android.sso.client.internal.flow.controller;

import android.content.Context;

import com.draratro.snei.np.android.sso.share.telemetry.analytics.AaContextBase;
import com.draratro.snei.np.android.sso.share.telemetry.analytics.AaLibDelegate;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.HashMap;

/**
 * The telemetry flows of the SSO service operations. No analytics library is linked, so the
 * events go to the library's log.
 */
public class FlowController extends AaContextBase {

    public final AaLibDelegate sink = new AaLibDelegate() {
        @Override
        public void trackState(String state, HashMap<String, Object> contextData) {
            NpLog.trace("AA", "state %s %s", state, contextData);
        }

        @Override
        public void trackAction(String action, HashMap<String, Object> contextData) {
            NpLog.trace("AA", "action %s %s", action, contextData);
        }
    };

    public FlowController(Context context, boolean dryRun) {
        super(context, dryRun, context.getPackageName());
    }

    /**
     * With tracking off, flows are followed in dry run: nothing is sent.
     */
    public static FlowController create(Context context, boolean trackingEnabled) {
        return new FlowController(context, !trackingEnabled);
    }

    @Override
    public AaLibDelegate getAaLibDelegate() {
        return sink;
    }
}
