/*
 * Builds the "state.start" action for a flow. It carries the parent state's name and the
 * milliseconds since that StateEvent was created, clamped into the int range by elapsedMillis.
 */
package com.draratro.snei.np.android.sso.share.telemetry.analytics;

import android.content.Context;
import android.os.Bundle;

public class StateStartEvent extends ActionEvent {

    public StateStartEvent(Context context, StateEvent parent) {
        super(context, parent, "state.start", buildBundle(context, parent));
    }

    public static Bundle buildBundle(Context context, StateEvent parent) {
        Bundle bundle = new Bundle();
        fillBundle(bundle, context, parent);
        return bundle;
    }

    public static void fillBundle(Bundle bundle, Context context, StateEvent parent) {
        bundle.putString("state.name", parent.getName());
        bundle.putInt("state.elapsed_time", TelemetryUtils.elapsedMillis(parent.getTimestamp()));
    }
}
