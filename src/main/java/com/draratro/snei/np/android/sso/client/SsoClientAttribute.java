package com.draratro.snei.np.android.sso.client;

import java.util.HashSet;
import java.util.Set;

/**
 * Names the SSO service app (package, trusted signer fingerprints, service action and class).
 * Apps subclass it to point at another package; set it with {@link SsoClientConfiguration}.
 */
public class SsoClientAttribute {

    public SsoClientAttribute() {
    }

    public String getPackageName() {
        return "com.scee.psxandroid";
    }

    /**
     * SHA-1 fingerprints of the signers trusted for the service app. None by default.
     */
    public Set<String> getSignatureFingerprintSet() {
        return new HashSet<String>();
    }

    public String getServiceActionName() {
        return "com.draratro.snei.np.android.sso.service.action.SSO_SERVICE";
    }

    public String getServiceClassName() {
        return "com.draratro.snei.np.android.sso.service.SsoService";
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SsoClientAttribute)) {
            return false;
        }
        SsoClientAttribute that = (SsoClientAttribute) object;
        return getPackageName().equals(that.getPackageName())
                && getSignatureFingerprintSet().equals(that.getSignatureFingerprintSet());
    }

    @Override
    public int hashCode() {
        return getPackageName().hashCode();
    }
}
