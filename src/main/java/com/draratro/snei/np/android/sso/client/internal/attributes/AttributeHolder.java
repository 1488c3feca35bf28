/*
 * Holds the client's current SsoClientAttribute, starting from a default instance, together with
 * one SignerRegistry created with the holder.
 */
package com.draratro.snei.np.android.sso.client.internal.attributes;

import com.draratro.snei.np.android.sso.client.SsoClientAttribute;

public class AttributeHolder {

    public SsoClientAttribute attribute = new SsoClientAttribute();

    public final SignerRegistry signerRegistry = new SignerRegistry();

    public SignerRegistry getSignerRegistry() {
        return signerRegistry;
    }

    /**
     * A null argument is ignored and the previous attribute is kept.
     */
    public void setAttribute(final SsoClientAttribute attribute) {
        if (null != attribute) {
            this.attribute = attribute;
        }
    }

    public SsoClientAttribute getAttribute() {
        return attribute;
    }

}
