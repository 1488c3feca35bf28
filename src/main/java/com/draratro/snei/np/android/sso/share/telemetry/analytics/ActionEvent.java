/*
 * A named action sent through the delegate's trackAction with the context data it was built with.
 * The start, end and error subclasses supply the name and bundle. Each action gets its parent
 * state's storefront unless the bundle already has one.
 */
package com.draratro.snei.np.android.sso.share.telemetry.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

public class ActionEvent extends TelemetryEvent {
    public static final String MARKER_A = ActionEvent.class.getCanonicalName() + "@t2T";
    public static final String MARKER_B = ActionEvent.class.getCanonicalName() + "@4pF";

    public final String name;
    public final Bundle contextData;

    public ActionEvent(Context context, StateEvent parent, String name, Bundle bundle) {
        this.name = name;

        // Working on a copy leaves the caller's bundle unchanged when the storefront is added.
        Bundle bundleCopy = new Bundle(bundle);
        putStorefrontIfAbsent(bundleCopy, context, parent);
        this.contextData = bundleCopy;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return String.format(
                "Action [name=%s, contextData=%s]",
                this.name,
                this.contextData
                );
    }

    @Override
    public void dispatch(AaLibDelegate delegate) {
        // The map is built at send time, so the delegate receives plain key-value pairs rather
        // than the Bundle.
        HashMap<String, Object> tmpContextData = TelemetryUtils.bundleToMap(this.contextData);
        delegate.trackAction(getName(), tmpContextData);
    }

    private void putStorefrontIfAbsent(Bundle bundle, Context context, StateEvent parent) {
        if (!bundle.containsKey("page.storefront")) {
            bundle.putString("page.storefront", parent.getStorefront());
        }
    }
}
