package com.draratro.snei.np.android.sso.client;

import com.draratro.snei.np.android.sso.client.internal.attributes.AttributeRegistry;

/**
 * One entry of the priority list handed to {@link SsoClientManager#get}: a type and the lowest
 * capability version of the partner app that it accepts.
 */
public final class SsoSpec {

    public final SsoType ssoType;
    public final int capabilityVersion;

    public SsoSpec(SsoType ssoType, int capabilityVersion) {
        this.ssoType = ssoType;
        this.capabilityVersion = capabilityVersion;
    }

    public SsoType getSsoType() {
        return ssoType;
    }

    public int getCapabilityVersion() {
        return capabilityVersion;
    }

    /**
     * The partner app's package, from the configured attribute.
     */
    public String getPackageName() {
        return AttributeRegistry.getAttribute().getPackageName();
    }
}
