package com.draratro.snei.np.android.sso.client;

import com.draratro.snei.np.android.sso.client.internal.attributes.AttributeRegistry;

/**
 * Process-wide configuration of the SSO client.
 */
public final class SsoClientConfiguration {

    private SsoClientConfiguration() {
    }

    /**
     * A null attribute keeps the current one.
     */
    public static void setAttribute(SsoClientAttribute attribute) {
        AttributeRegistry.setAttribute(attribute);
    }
}
