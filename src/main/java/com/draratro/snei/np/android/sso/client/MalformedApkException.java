package com.draratro.snei.np.android.sso.client;

/**
 * The partner app is installed but not signed by a trusted signer.
 */
public class MalformedApkException extends Exception {

    public static final long serialVersionUID = 1L;

    public MalformedApkException(String message) {
        super(message);
    }
}
