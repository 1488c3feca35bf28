/*
 * Base type for versioned string codecs that encrypt, decrypt, report their version number and
 * reset their internal state between uses.
 */
package com.draratro.snei.np.android.sso.client.internal.crypto;

public abstract class SecretCodec {

    public SecretCodec() {
        super();
    }

    public abstract int getVersion();

    public abstract String encrypt(final String value);

    public abstract String decrypt(final String value);
    
    public abstract void reset();

}
