package com.draratro.snei.np.android.sso.share.oauth.versa;

import android.net.Uri;

import com.draratro.snei.np.android.sso.share.net.http.NpHttpHeader;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponse;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

/**
 * This class handles HTTP responses to get the authorization code.
 */
public class VersaAuthCodeResponseHandler extends VersaResponseHandler<String> {

    public VersaAuthCodeResponseHandler(Uri redirectUri) {
        super(redirectUri);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public String handleRedirectResponse(NpHttpResponse response, int responseCode, String locationHeader,
    		String bodyString) throws VersaProtocolException, VersaServerException {
        // The authorization code is taken from the grant code header.
    	NpHttpHeader locationHeader2 = response.getFirstHeader("X-NP-GRANT-CODE");
        // The code is taken from the X-NP-GRANT-CODE header, not from Location. The base handler
        // has already required a Location header before this runs.
        if (locationHeader2 == null) {
            throw new VersaProtocolException(responseCode, 3);
        } else {
        	return locationHeader2.getValue();
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public String handleOKResponse(NpHttpResponse response, int responseCode, String bodyString) 
    		throws VersaProtocolException, VersaServerException {
        // the server's OK is NOT expected HTTP response of this request.
        throw new VersaProtocolException(responseCode, 3);
    }

}
