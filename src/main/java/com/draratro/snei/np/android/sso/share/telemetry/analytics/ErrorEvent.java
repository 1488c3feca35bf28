/*
 * Builds the "error.served" action for a failed flow. It records the parent state's name, the
 * milliseconds since that state was created, the error code and a type string.
 */
package com.draratro.snei.np.android.sso.share.telemetry.analytics;

import android.content.Context;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

public class ErrorEvent extends ActionEvent {

    public ErrorEvent(Context context, StateEvent parent, int errorCode) {
        super(context, parent, "error.served", buildBundle(context, parent, errorCode));
    }

    public static Bundle buildBundle(Context context, StateEvent parent, int errorCode) {
        Bundle bundle = new Bundle();
        fillBundle(bundle, context, parent, errorCode);
        return bundle;
    }

    public static void fillBundle(Bundle bundle, Context context, StateEvent parent, int errorCode) {
        bundle.putString("error.state.name", parent.getName());
        bundle.putInt("error.state.elapsed_time", TelemetryUtils.elapsedMillis(parent.getTimestamp()));
        // Stored as signed decimal text, so a code of -5 becomes "-5".
        bundle.putString("error.id", String.valueOf(errorCode));
        // Joins the storefront with the value of CommonReasonCode.getCategory written as eight hex
        // digits. For example, a category of 255 gives "android:ssolib:000000FF".
        bundle.putString(
                "error.type",
                TelemetryUtils.joinWithColon(
                        parent.getStorefront(),
                        TelemetryUtils.toHex(CommonReasonCode.getCategory(errorCode), 8)
                        )
                );
    }
}
