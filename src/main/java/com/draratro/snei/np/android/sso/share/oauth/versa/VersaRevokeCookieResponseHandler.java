/*
 * Accepts only a 204 No Content reply to a revoke request and yields no value. It overrides
 * handleResponse completely, so the base class's status dispatch and body reading are skipped and
 * the three hook methods below are not reached through it.
 */
package com.draratro.snei.np.android.sso.share.oauth.versa;

import android.net.Uri;

import com.draratro.snei.np.android.sso.share.net.http.NpClientProtocolException;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponse;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

import java.io.IOException;

/**
 * This class handles HTTP responses from the Versa that receives such requests,
 * which doing nothing but expecting the no content response.
 */
public class VersaRevokeCookieResponseHandler extends VersaResponseHandler<Void> {

    public VersaRevokeCookieResponseHandler(Uri redirectUri) {
        super(redirectUri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public Void handleResponse(NpHttpResponse response)
            throws NpClientProtocolException, IOException {
        try {
        	int responseCode = response.getStatusCode();
	        // Any other status, including 200, becomes reason 1, wrapped in
	        // NpClientProtocolException so callers see the same exception type as with the other
	        // handlers.
	        if (responseCode != 204) {
	            throw new VersaProtocolException(responseCode, 1);
	        }
	
	        return null;
        } catch (VersaProtocolException e) {
        	throw new NpClientProtocolException(e);
        }
    }

	/**
	 * These three hooks just return null to satisfy the abstract contract; they run only if called
	 * directly, since the handleResponse above never calls them.
	 */
	@Override
	public Void handleErrorResponse(NpHttpResponse response, int responseCode,
		String bodyString) throws VersaProtocolException, VersaServerException {
		return null;
	}

	@Override
	public Void handleOKResponse(NpHttpResponse response, int responseCode,
			String bodyString) throws VersaProtocolException,
			VersaServerException {
		return null;
	}

	@Override
	public Void handleRedirectResponse(NpHttpResponse response,
			int responseCode, String location, String bodyString)
			throws VersaProtocolException, VersaServerException {
		return null;
	}
}
