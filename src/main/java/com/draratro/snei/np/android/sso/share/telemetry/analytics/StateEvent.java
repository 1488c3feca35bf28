/*
 * Represents a page-view state for a flow. The constructor builds a colon-joined name from the
 * namespace and up to three levels, and fills context data with the page hierarchy, device locale,
 * network type and caller app, all captured at creation. dispatch sends these through trackState.
 * getStorefront lets the start, end and error actions copy the storefront into their own data.
 */
package com.draratro.snei.np.android.sso.share.telemetry.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.HashMap;

public class StateEvent extends TelemetryEvent {
    public static final String MARKER_A = StateEvent.class.getCanonicalName() + "@Jnv";
    public static final String MARKER_B = StateEvent.class.getCanonicalName() + "@S5b";

    public final String name;
    public final Bundle contextData;

    public StateEvent(Context context, String level1, String level2, String level3, String callerApp) {
        // For example, the levels "signout", "signout" and null give
        // "android:ssolib:signout:signout".
        this.name = TelemetryUtils.buildKey(level1, level2, level3);

        Bundle tmpContextData = new Bundle();
        populateBundle(
                tmpContextData,
                context,
                level1,
                level2,
                level3,
                callerApp
                );
        this.contextData = tmpContextData;
    }

    public String getName() {
        return this.name;
    }

    public String getStorefront() {
        return this.contextData.getString("page.storefront");
    }

    @Override
    public String toString() {
        return String.format(
                "State [name=%s, contextData=%s]",
                this.name,
                this.contextData
                );
    }

    @Override
    public void dispatch(AaLibDelegate delegate) {
        HashMap<String, Object> tmpContextData = TelemetryUtils.bundleToMap(this.contextData);
        delegate.trackState(getName(), tmpContextData);
    }

    /**
     * Each page level extends the one before it. For example, "signin", "authorize" and null give
     * the channel "android:ssolib:signin" and contentlevel1 "android:ssolib:signin:authorize".
     * contentlevel2 equals contentlevel1, because an empty level adds nothing to the join.
     */
    public static void populateBundle(Bundle bundle, Context context, String level1, String level2, String level3, String callerApp) {
        bundle.putString("page.server", "mobile app");
        bundle.putString("page.storefront", AaConstants.namespace);

        String next = AaConstants.namespace;
        next = TelemetryUtils.joinWithColon(next, level1);
        bundle.putString("page.channel", next);

        next = TelemetryUtils.joinWithColon(next, level2);
        bundle.putString("page.contentlevel1", next);

        next = TelemetryUtils.joinWithColon(next, level3);
        bundle.putString("page.contentlevel2", next);

        // Uses the Locale.toString form, such as "en_US".
        bundle.putString("device_locale", context.getResources().getConfiguration().locale.toString());
        bundle.putString("network_type", getNetworkType(context).getTelemetryValue());
        bundle.putString("caller_app", callerApp);
    }

    /**
     * A SecurityException from the lookup, which the log ties to a missing network-state
     * permission, gives UNKNOWN, and no active network gives DISCONNECTED. Otherwise every listed
     * mobile subtype maps to MOBILE, WiMAX and Wi-Fi map to WIFI, Ethernet maps to ETHERNET, and
     * any other type maps to UNKNOWN.
     */
    @SuppressLint("MissingPermission")
    public static AaConstants.NetworkType getNetworkType(Context context) {
        ConnectivityManager connectivityManager = null;
        NetworkInfo networkInfo = null;
        AaConstants.NetworkType networkType = AaConstants.NetworkType.UNKNOWN;

        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (SecurityException e) {
            NpLog.trace("AA(core)", "ACCESS_NETWORK_STATE permission is undefined.");
            return AaConstants.NetworkType.UNKNOWN;
        }

        if (networkInfo == null) {
            networkType = AaConstants.NetworkType.DISCONNECTED;
        } else {
            switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_DUN:
                networkType = AaConstants.NetworkType.MOBILE;
                break;
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_WIFI:
                networkType = AaConstants.NetworkType.WIFI;
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                networkType = AaConstants.NetworkType.ETHERNET;
                break;
            default:
                networkType = AaConstants.NetworkType.UNKNOWN;
            }
        }

        return networkType;
    }
}
