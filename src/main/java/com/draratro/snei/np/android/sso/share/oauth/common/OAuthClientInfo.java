package com.draratro.snei.np.android.sso.share.oauth.common;

import android.text.TextUtils;

/**
 * An OAuth client: id, secret, redirect URI and scope.
 */
public class OAuthClientInfo {

	public final String clientId;
	public final String clientSecret;
	public final String redirectUri;
	public final String scope;

	public OAuthClientInfo(String clientId, String clientSecret, String redirectUri, String scope) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
		this.scope = scope;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getScope() {
		return scope;
	}

	/**
	 * Enough to get tokens: all four are set.
	 */
	public boolean isValid() {
		return isValidForAuthorize() && !TextUtils.isEmpty(clientSecret);
	}

	/**
	 * Enough to get an authorization code: id, redirect URI and scope are set.
	 */
	public boolean isValidForAuthorize() {
		return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(redirectUri) && !TextUtils.isEmpty(scope);
	}
}
