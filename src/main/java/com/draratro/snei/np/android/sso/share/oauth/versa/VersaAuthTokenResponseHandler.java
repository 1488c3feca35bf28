/*
 * Builds an OAuthToken from the JSON body of a 200 reply to a token request, and treats any
 * redirect as a protocol failure after checking the redirect target's parameters. It relies on the
 * inherited handleResponse for status dispatch and for wrapping its exceptions in
 * NpClientProtocolException.
 */
package com.draratro.snei.np.android.sso.share.oauth.versa;

import android.net.Uri;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponse;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParser;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthToken;
import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

import java.util.Date;

/**
 * This class handles HTTP responses to get the access token.
 */
public class VersaAuthTokenResponseHandler extends VersaResponseHandler<OAuthToken> {

    public VersaAuthTokenResponseHandler(Uri redirectUri) {
        super(redirectUri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OAuthToken handleOKResponse(NpHttpResponse response, int responseCode, String bodyString)
            throws VersaProtocolException, VersaServerException {
        // Throws before any field is read unless Content-Type contains application/json and the
        // body passes verify.
        OAuthResponseParser parser = verifyResponseBody(responseCode, response, bodyString);

       	try {
       		OAuthToken token = new OAuthToken();
       		token.accessToken = parser.getAccessToken();
       		token.tokenType = parser.getTokenType();
       		token.scope = parser.getScope();
       		token.expiresIn = parser.getExpiresIn();
       		// Converts the relative lifetime in seconds to an absolute epoch time in milliseconds.
       		// For example, expiresIn 3600 read at time 1,000,000 gives 1,000,000 + 3,600,000 =
       		// 4,600,000.
       		token.expiresAbsolute = new Date().getTime() + token.expiresIn * 1000;
       		// The ID token defaults to an empty string but the refresh token defaults to null, so
       		// callers must test for their absence differently.
       		token.idToken = parser.optIdToken("");
       		token.refreshToken = parser.optRefreshToken(null);
        	return token;
       	} catch (OAuthResponseParserException e) {
       		// Any failure reading a required field above is reported as reason 2 with the parser
       		// exception kept as cause.
       		throw new VersaProtocolException(responseCode, 2, e);
       	}
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public OAuthToken handleRedirectResponse(NpHttpResponse response, int responseCode, String locationHeader,
            String bodyString) throws VersaProtocolException, VersaServerException {
        verifyResponseLocationHeader(responseCode, locationHeader, getRedirectUri());
        throw new VersaProtocolException(responseCode, 1);
    }

}
