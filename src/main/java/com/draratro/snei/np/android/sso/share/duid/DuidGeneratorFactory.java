package com.draratro.snei.np.android.sso.share.duid;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;

/**
 * Chooses the device-id generator.
 */
public final class DuidGeneratorFactory {

    private DuidGeneratorFactory() {
    }

    public static DuidGenerator newInstance(Context context) {
        return new DuidGenerator(context.getApplicationContext());
    }

    /**
     * The generator reads ANDROID_ID, which needs no runtime permission.
     */
    public static Collection<String> getRequiredPermissions(Context context) {
        return Collections.emptyList();
    }
}
