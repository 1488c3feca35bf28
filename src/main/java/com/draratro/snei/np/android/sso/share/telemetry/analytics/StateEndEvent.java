/*
 * Builds the "state.end" action that closes a flow. It carries the parent state's name, the
 * milliseconds since that state was created, and the outcome text SUCCESS, CANCEL or FAILURE.
 */
package com.draratro.snei.np.android.sso.share.telemetry.analytics;

import android.content.Context;
import android.os.Bundle;

public class StateEndEvent extends ActionEvent {

    public StateEndEvent(Context context, StateEvent parent, AaConstants.FlowEndReason reason) {
        super(context, parent, "state.end", buildBundle(context, parent, reason));
    }

    public static Bundle buildBundle(Context context, StateEvent parent, AaConstants.FlowEndReason reason) {
        Bundle bundle = new Bundle();
        fillBundle(bundle, context, parent, reason);
        return bundle;
    }

    public static void fillBundle(Bundle bundle, Context context, StateEvent parent, AaConstants.FlowEndReason reason) {
        bundle.putString("state.name", parent.getName());
        bundle.putInt("state.elapsed_time", TelemetryUtils.elapsedMillis(parent.getTimestamp()));
        // reason must be non-null, and getFlowEndReason in AaContextBase returns a non-null value
        // in every branch.
        bundle.putString("state.result", reason.getTelemetryValue());
    }
}
