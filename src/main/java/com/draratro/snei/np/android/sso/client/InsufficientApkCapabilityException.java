package com.draratro.snei.np.android.sso.client;

/**
 * The partner app is installed but its version is too old for the requested capability.
 */
public class InsufficientApkCapabilityException extends Exception {

    public static final long serialVersionUID = 1L;

    public final String versionName;
    public final SsoType ssoType;

    public InsufficientApkCapabilityException(String versionName, SsoType ssoType) {
        super(ssoType + " " + versionName);
        this.versionName = versionName;
        this.ssoType = ssoType;
    }

    public String getVersionName() {
        return versionName;
    }

    public SsoType getSsoType() {
        return ssoType;
    }
}
