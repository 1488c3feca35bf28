package com.draratro.snei.np.android.sso.share.oauth.common;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

/**
 * Reads the fields of an OAuth answer, whatever carries them (JSON body, query or fragment).
 */
public abstract class OAuthResponseParser {

	/**
	 * The value under the name, or def when there is none.
	 */
	public abstract String opt(String name, String def);

	/**
	 * The value under the name; a missing one is an error.
	 */
	public Object get(String name) throws OAuthResponseParserException {
		String value = opt(name, null);
		if (value == null) {
			throw new OAuthResponseParserException(name + " is missing");
		}
		return value;
	}

	public String getCode() throws OAuthResponseParserException {
		return (String) get("code");
	}

	public String getAccessToken() throws OAuthResponseParserException {
		return (String) get("access_token");
	}

	public String getTokenType() throws OAuthResponseParserException {
		return (String) get("token_type");
	}

	public String getScope() throws OAuthResponseParserException {
		return (String) get("scope");
	}

	public long getExpiresIn() throws OAuthResponseParserException {
		try {
			return Long.parseLong((String) get("expires_in"));
		} catch (NumberFormatException e) {
			throw new OAuthResponseParserException(e);
		}
	}

	public String optIdToken(String def) throws OAuthResponseParserException {
		return opt("id_token", def);
	}

	public String optRefreshToken(String def) throws OAuthResponseParserException {
		return opt("refresh_token", def);
	}
}
