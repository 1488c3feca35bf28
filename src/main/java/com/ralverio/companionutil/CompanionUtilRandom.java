package com.ralverio.companionutil;

import java.security.SecureRandom;

/**
 * Random bytes for session key material.
 */
public final class CompanionUtilRandom {

    public static byte[] randomBytes(int length) {
        final byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
