/*
 * Provides string, map and number helpers for building telemetry names, keys and context data.
 */
package com.draratro.snei.np.android.sso.share.telemetry.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;

public class TelemetryUtils {

    /**
     * Null or empty parts are skipped without leaving an extra separator. For example, join(':',
     * "a", null, "b") gives "a:b", and all-empty input gives "".
     */
    public static String join(char separator, String... strs) {
        StringBuilder sb = new StringBuilder();

        for (String s : strs) {
            if (TextUtils.isEmpty(s)) {
                continue;
            }

            if (sb.length() != 0) {
                sb.append(separator);
            }
            sb.append(s);
        }

        return sb.toString();
    }

    public static String joinWithColon(String... strs) {
        return join(':',  strs);
    }

    /**
     * For example, "signin", "at_by_rt" and null give "android:ssolib:signin:at_by_rt".
     */
    public static String buildKey(String level1, String level2, String level3) {
        return joinWithColon(
                AaConstants.namespace,
                level1,
                level2,
                level3
                );
    }

    /**
     * A shallow copy in which each value is the object Bundle.get returns for its key.
     */
    public static HashMap<String, Object> bundleToMap(Bundle bundle) {
        HashMap<String, Object> map = new HashMap<>();

        for (String key : bundle.keySet()) {
            Object val = bundle.get(key);
            map.put(key,  val);
        }

        return map;
    }

    // Clamped to the int range [0, Integer.MAX_VALUE].
    public static int elapsedMillis(long castTimeMillis) {
        // A timestamp 1500 ms in the past gives 1500, and one in the future gives 0.
        long elapsed = System.currentTimeMillis() - castTimeMillis;
        return (elapsed < 0L) ?
                0 :
                (elapsed > Integer.MAX_VALUE) ?
                        Integer.MAX_VALUE :
                            (int) elapsed;
    }

    /**
     * Writes the lowest digits times four bits, most significant nibble first, in upper case. For
     * example, toHex(255, 8) gives "000000FF", toHex(0x1234, 2) gives "34", and a digits value of
     * 0 gives "".
     */
    public static String toHex(int value, int digits) {
        StringBuilder sb = new StringBuilder(digits);

        int i = digits - 1;
        while (digits > 0) {
            sb.append(HEX_DIGITS[(value >>> (i * 4)) & 0xF]);
            i--;
            digits--;
        }

        return sb.toString();
    }

    public final static char[] HEX_DIGITS = new char[] {
        '0', '1', '2', '3',
        '4', '5', '6', '7',
        '8', '9', 'A', 'B',
        'C', 'D', 'E', 'F'
    };
}
