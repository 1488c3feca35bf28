package com.draratro.snei.np.android.sso.client;

/**
 * The ways to reach the account network's sign-in: the account-manager app, the external browser,
 * the in-app web view, and the SSO service of another installed app.
 */
public enum SsoType {
    ACCOUNT_MANAGER,
    WEB_BROWSER,
    INAPP_WEBVIEW,
    SSO_SERVICE,
}
