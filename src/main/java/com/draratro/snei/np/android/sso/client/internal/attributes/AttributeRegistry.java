package com.draratro.snei.np.android.sso.client.internal.attributes;

import com.draratro.snei.np.android.sso.client.SsoClientAttribute;

public final class AttributeRegistry {

    public static final AttributeRegistry INSTANCE = new AttributeRegistry();

    public final AttributeHolder holder;

    public AttributeRegistry() {
        holder = new AttributeHolder();
    }

    /**
     * The static accessors all go through the single INSTANCE, so attributes and signers are
     * shared across the whole process.
     */
    public static SsoClientAttribute getAttribute() {
        return INSTANCE.getHolder().getAttribute();
    }

    public static void setAttribute(final SsoClientAttribute attribute) {
        INSTANCE.getHolder().setAttribute(attribute);
    }

    public static SignerRegistry getSignerRegistry() {
        return INSTANCE.getHolder().getSignerRegistry();
    }

    public final AttributeHolder getHolder() {
        return holder;
    }

}
