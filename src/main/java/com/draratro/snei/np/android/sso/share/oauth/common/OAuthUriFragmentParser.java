package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;

/**
 * Reads an OAuth answer from the fragment of a redirect URI, which is laid out like a query.
 */
public class OAuthUriFragmentParser extends OAuthUriQueryParser {

	public OAuthUriFragmentParser(Uri uri) {
		super(Uri.parse("?" + (uri.getEncodedFragment() != null ? uri.getEncodedFragment() : "")));
	}
}
