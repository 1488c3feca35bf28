/*
 * Holds the telemetry namespace and the text values reported for network type and flow outcome.
 * Each enum constant carries the string that getTelemetryValue puts into event context data.
 */
package com.draratro.snei.np.android.sso.share.telemetry.analytics;

public class AaConstants {
    /**
     * Set once in the static block to "android:ssolib". StateEvent uses it as the storefront and
     * as the prefix of every state name and page level.
     */
    public static final String namespace;

    public static final String UNSET_VALUE = null;

    static {
        namespace = TelemetryUtils.joinWithColon("android", "ssolib");
    }

    public static enum NetworkType implements TelemetryValue {
        UNKNOWN("UNKNOWN"),
        DISCONNECTED("DISCONNECTED"),
        WIFI("WIFI"),
        MOBILE("MOBILE"),
        ETHERNET("ETHERNET")
        ;

        public final String telemetryValue;

        private NetworkType(String str) {
            this.telemetryValue = str;
        }

        public String getTelemetryValue() {
            return telemetryValue;
        }
    }

    public static enum FlowEndReason implements TelemetryValue {
        SUCCESS("SUCCESS"),
        CANCEL("CANCEL"),
        FAILURE("FAILURE")
        ;

        public final String telemetryValue;

        private FlowEndReason(String str) {
            this.telemetryValue = str;
        }

        public String getTelemetryValue() {
            return telemetryValue;
        }
    }

    public static interface TelemetryValue {
    }
}
