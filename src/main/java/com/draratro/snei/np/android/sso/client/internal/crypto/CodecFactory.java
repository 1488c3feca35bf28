/*
 * Maps a stored codec version to a new codec: version 1 gives an AesSecretCodec bound to the
 * context, and any other version gives null.
 */
package com.draratro.snei.np.android.sso.client.internal.crypto;

import android.content.Context;

public final class CodecFactory {
    
    public CodecFactory() {
        // do-nothing
    }

    public static SecretCodec create(Context context, int version) {
        // for aes256
        if (1 == version) {
            return new AesSecretCodec(context);
        }
        
        return null;
    }

}
