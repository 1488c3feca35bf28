package com.draratro.snei.np.android.sso.client;

/**
 * What is installed of the account network's account-manager app: nothing, an older major
 * version, or version 3.
 */
public enum NpamInstallationStatus {
    NOT_INSTALLED,
    INSTALLED_OLD,
    INSTALLED_3,
}
