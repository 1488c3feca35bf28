/*
 * Turns the server's reply to an access token check into a VersaCheckTokenData holding the
 * account's user id and sign-in id. The inherited handleResponse sends a 200 here to
 * handleOKResponse and a 301 or 302 with a Location header to handleRedirectResponse. It then
 * rewraps any protocol or server exception from either as NpClientProtocolException.
 */
package com.draratro.snei.np.android.sso.share.oauth.versa;

import android.net.Uri;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponse;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthJsonParser;
import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

/**
 * This class handles HTTP responses of the access token verification.
 */
public class VersaAccessTokenVerificationResponseHandler extends VersaResponseHandler {

    public VersaAccessTokenVerificationResponseHandler(Uri redirectUri) {
        super(redirectUri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VersaCheckTokenData handleOKResponse(NpHttpResponse response, int responseCode, String bodyString)
            throws VersaProtocolException, VersaServerException {
        // Throws unless Content-Type contains application/json and OAuthResponseParserUtils.verify
        // accepts the parsed body, so no field is read from a rejected reply.
        OAuthJsonParser parser = verifyResponseBody(responseCode, response, bodyString);

        try {
            VersaCheckTokenData ttd = new VersaCheckTokenData();
            // A parser failure while reading user_id or sign_in_id becomes reason 2 below;
            // sign_in_id falls back to an empty string when absent.
            ttd.aid = (String) parser.get("user_id");
            ttd.name = parser.opt("sign_in_id", "");
            return ttd;
        } catch (OAuthResponseParserException e) {
            throw new VersaProtocolException(responseCode, 2, e);
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public VersaCheckTokenData handleRedirectResponse(NpHttpResponse response, int responseCode, String locationHeader,
            String bodyString) throws VersaProtocolException, VersaServerException {
        // The Location target's query or fragment is checked first, so whatever verify raises
        // about it comes out before the fixed reason 1 thrown next.
        verifyResponseLocationHeader(responseCode, locationHeader, getRedirectUri());
        throw new VersaProtocolException(responseCode, 1);
    }

}
