/*
 * Process-wide access point: the static methods go through INSTANCE to its single AttributeHolder,
 * so every caller using them reads and writes the same attribute and signer registry. Instances
 * built with the public constructor get their own holder, which the static methods never see.
 */
package com.draratro.snei.np.android.sso.client.internal.attributes;

import com.draratro.snei.np.android.sso.client.SsoClientAttribute;

import javax.net.ssl.SSLSocketFactory;

public final class AttributeRegistry {

    public static final AttributeRegistry INSTANCE = new AttributeRegistry();

    public final AttributeHolder holder;

    public AttributeRegistry() {
        holder = new AttributeHolder();
    }

    public static SsoClientAttribute getAttribute() {
        return INSTANCE.getHolder().getAttribute();
    }

    public static void setAttribute(final SsoClientAttribute attribute) {
        INSTANCE.getHolder().setAttribute(attribute);
    }

    public static SignerRegistry getSignerRegistry() {
        return INSTANCE.getHolder().getSignerRegistry();
    }

    public static AttributeRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * The socket factory for connections to the host; null means the platform's default, which
     * trusts the system's certificate authorities.
     */
    public SSLSocketFactory getSSLSocketFactory(String host) {
        return null;
    }

    public final AttributeHolder getHolder() {
        return holder;
    }

}
