package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.oauth.exception.AccountWebAppException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

/**
 * Chooses the parser for a redirect URI and turns the error fields of an answer into exceptions.
 */
public final class OAuthResponseParserUtils {

	private OAuthResponseParserUtils() {
	}

	/**
	 * The fragment parser when the URI has a fragment, else the query parser.
	 */
	public static OAuthResponseParser newParser(Uri uri) {
		if (TextUtils.isEmpty(uri.getFragment())) {
			return new OAuthUriQueryParser(uri);
		}
		return new OAuthUriFragmentParser(uri);
	}

	/**
	 * An answer with "error" becomes a VersaServerException with its code ("error_code", 0 when
	 * absent) and description; a code that is not a number is a protocol error.
	 */
	public static void verify(OAuthResponseParser parser, int statusCode) throws VersaServerException, VersaProtocolException {
		String error = parser.opt("error", null);
		if (error == null) {
			return;
		}
		int errorCode;
		try {
			errorCode = Integer.parseInt(parser.opt("error_code", "0"));
		} catch (NumberFormatException e) {
			throw new VersaProtocolException(statusCode, 2, e);
		}
		throw new VersaServerException(statusCode, errorCode, error, parser.opt("error_description", null));
	}

	/**
	 * As verify, after the sign-in pages' own error ("pdr_error_code"), which becomes an
	 * AccountWebAppException.
	 */
	public static void verifyFromAccountWebApp(OAuthResponseParser parser, int statusCode)
			throws VersaServerException, VersaProtocolException, AccountWebAppException {
		String pdrErrorCode = parser.opt("pdr_error_code", null);
		if (pdrErrorCode != null) {
			try {
				throw new AccountWebAppException(Integer.parseInt(pdrErrorCode));
			} catch (NumberFormatException e) {
				throw new VersaProtocolException(statusCode, 2, e);
			}
		}
		verify(parser, statusCode);
	}
}
