/*
 * Supplies a fixed set of signature hash strings and a fixed package name.
 */
package com.draratro.snei.np.android.sso.client.internal.attributes;

import java.util.HashSet;
import java.util.Set;

/**
 * Signature hashes and package name expected of the account app.
 */
public class SignerRegistry {

    /**
     * Filled once, when the class is initialised, and shared by every instance.
     */
    public static final Set<String> SIGNATURE_HASHES = new HashSet<String>();

    static {
        SIGNATURE_HASHES.add("C07CCD91B281AB88C7AD3725AF56A0F0A445EA50");
        SIGNATURE_HASHES.add("D4E7814108426732C416DC09D26BBC552DF4F8C1");
    }

    public Set<String> getSignatureHashes() {
        // Returns a copy, so a caller that changes the result leaves the shared set as it was.
        return new HashSet<String>(SIGNATURE_HASHES);
    }

    public String getPackageName() {
        return "com.draratro.snei.np.android.account";
    }

}
