package com.draratro.snei.np.android.sso.client;

/**
 * What is known of the SSO service app on this device.
 */
public enum SsoServiceInstallationStatus {
    NOT_INSTALLED,
    INSTALLED_UNAVAILABLE,
    INSTALLED_AVAILABLE,
}
