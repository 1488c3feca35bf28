package com.draratro.snei.np.android.sso.share.oauth.common;

/**
 * The token endpoint's answer. expiresIn is in seconds, expiresAbsolute in epoch milliseconds.
 */
public class OAuthToken {

	public String accessToken;
	public String tokenType;
	public String scope;
	public long expiresIn;
	public long expiresAbsolute;
	public String idToken;
	public String refreshToken;
}
