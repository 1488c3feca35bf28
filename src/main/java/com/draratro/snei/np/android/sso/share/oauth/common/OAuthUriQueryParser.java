package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;

/**
 * Reads an OAuth answer from the query of a redirect URI.
 */
public class OAuthUriQueryParser extends OAuthResponseParser {

	public final Uri uri;

	public OAuthUriQueryParser(Uri uri) {
		this.uri = uri;
	}

	@Override
	public String opt(String name, String def) {
		String value = uri.isHierarchical() ? uri.getQueryParameter(name) : null;
		return value != null ? value : def;
	}
}
