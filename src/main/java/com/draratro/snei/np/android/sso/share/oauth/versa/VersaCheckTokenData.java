package com.draratro.snei.np.android.sso.share.oauth.versa;

/**
 * What the token check tells of an access token's user: account id, sign-in name, and the
 * account digest that the client keys its store with.
 */
public class VersaCheckTokenData {

	public String aid;
	public String name;
	public String digest;
}
