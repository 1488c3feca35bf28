package com.draratro.snei.np.android.sso.client.internal.util;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

/**
 * Checks that an installed partner app is signed only by trusted signers.
 */
public final class ApkSigners {

    private ApkSigners() {
    }

    /**
     * Every signer's SHA-1 fingerprint (upper-case hex) must be in the trusted set, and there must
     * be at least one signer.
     */
    public static boolean isTrusted(PackageInfo info, Set<String> trustedFingerprints) {
        Signature[] signatures = info.signatures;
        if (signatures == null || signatures.length == 0) {
            return false;
        }
        try {
            for (Signature signature : signatures) {
                byte[] hash = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder();
                for (byte b : hash) {
                    hex.append(String.format("%02X", b & 0xff));
                }
                if (!trustedFingerprints.contains(hex.toString())) {
                    return false;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
        return true;
    }
}
