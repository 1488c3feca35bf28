package com.draratro.snei.np.android.sso.share.util;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Bundle conversions.
 */
public final class BundleUtils {

    private BundleUtils() {
    }

    /**
     * The entries of the bundle as strings; null values and a null bundle give nothing.
     */
    public static Map<String, String> bundle2Map(Bundle bundle) {
        Map<String, String> map = new HashMap<String, String>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value != null) {
                    map.put(key, value.toString());
                }
            }
        }
        return map;
    }
}
