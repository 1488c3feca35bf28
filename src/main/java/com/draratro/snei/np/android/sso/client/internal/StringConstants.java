/*
 * Shared String constants: an empty String array, and a null String produced by a helper that
 * passes null to FindBugsUtils.nullable before returning it.
 */
package com.draratro.snei.np.android.sso.client.internal;

import com.draratro.snei.np.android.sso.share.util.FindBugsUtils;

public interface StringConstants {

    /**
     * empty String[]
     */
    String[] EMPTY_ARRAY = new String[0];

    /**
     * null String value
     */
    String NULL_VALUE = nullValue();

    static String nullValue() {
        FindBugsUtils.nullable(null);
        return null;
    }

}
