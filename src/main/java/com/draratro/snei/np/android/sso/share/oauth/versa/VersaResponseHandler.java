package com.draratro.snei.np.android.sso.share.oauth.versa;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.net.http.NpClientProtocolException;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpHeader;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponse;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpResponseHandler;
import com.draratro.snei.np.android.sso.share.net.http.NpHttpUtils;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthJsonParser;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParser;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParserUtils;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthUriFragmentParser;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthUriQueryParser;
import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;

import java.io.IOException;

/**
 * This class handles HTTP responses from the Versa
 */
public abstract class VersaResponseHandler<T> implements NpHttpResponseHandler<T> {

    public final Uri redirectUri;

    public VersaResponseHandler(Uri redirectUri) {
        this.redirectUri = redirectUri;
    }

    public Uri getRedirectUri() {
        return redirectUri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T handleResponse(NpHttpResponse response) throws NpClientProtocolException, IOException {
        try {
        	int responseCode = response.getStatusCode();
        	// The body is read before the status is checked, so it is consumed for every status
        	// code.
        	String bodyString = NpHttpUtils.toStringFromEntity(response.getEntity());
        	
        	switch (responseCode) {
        	case 200:
        		return handleOKResponse(response, responseCode, bodyString);
        	// Both 301 and 302 are treated as redirects, but only when a Location header is
        	// present.
        	case 302:
        	case 301:
        		NpHttpHeader locationHeader = response.getFirstHeader("Location");
        		if (locationHeader == null) {
        			throw new VersaProtocolException(responseCode, 2);
        		} else {
                  	return handleRedirectResponse(response, responseCode, locationHeader.getValue(), bodyString);
        		}
        	// Every status other than 200, 301 and 302 lands here, including other 2xx codes. A
        	// null result is turned into a protocol exception.
        	default:
        		T result = handleErrorResponse(response, responseCode, bodyString);
        		if (result == null) {
        			throw new VersaProtocolException(responseCode, 2);
        		} else {
        			return result;
        		}
        	}
        } catch (VersaProtocolException e) {
        	throw new NpClientProtocolException(e);
        } catch (VersaServerException e) {
        	throw new NpClientProtocolException(e);
        }
    }

    /**
     * Handles the response indicating an error occurred in the server's processing.
     * 
     * @param response the HTTP response
     * @param responseCode the status code of the response. <code>response.getStatusCode()</code> yields
     * the same value though, giving it as a parameter improves readability 
     * @param bodyString the body of the response as a string
     * @return the result of the response
     * @throws VersaProtocolException
     * @throws VersaServerException
     */
	public T handleErrorResponse(NpHttpResponse response, int responseCode, String bodyString)
    	throws VersaProtocolException, VersaServerException {
		// If the error body passes verification, this still throws. The base implementation
		// therefore never returns a result, and subclasses override it to accept an error status.
		verifyResponseBody(responseCode, response, bodyString);
		throw new VersaProtocolException(responseCode, 2);
	}
	
	public static OAuthResponseParser verifyResponseLocationHeader(int responseCode,
            String locationHeader, Uri redirectUri) throws VersaProtocolException, VersaServerException {
        Uri locationUri = Uri.parse(locationHeader);
        OAuthResponseParser parser;

        // The choice between the query parser and the fragment parser depends only on whether the
        // Location header's URI has a non-empty fragment.
        if (TextUtils.isEmpty(locationUri.getFragment())) {
            parser = new OAuthUriQueryParser(locationUri);
        } else {
            parser = new OAuthUriFragmentParser(locationUri);
        }

        OAuthResponseParserUtils.verify(parser, responseCode);
        return parser;
    }

	public static OAuthJsonParser verifyResponseBody(int responseCode, NpHttpResponse response, String bodyString)
            throws VersaProtocolException, VersaServerException {
        NpHttpHeader contentTypeHeader = response.getFirstHeader("Content-Type");

        if (contentTypeHeader == null) {
            throw new VersaProtocolException(responseCode, 1);
        }

        String contentTypeValue = contentTypeHeader.getValue();

        // The check uses containment, so a value such as "application/json; charset=UTF-8" is
        // accepted. An empty or absent value is rejected.
        if (TextUtils.isEmpty(contentTypeValue) || !contentTypeValue.contains("application/json")) {
            throw new VersaProtocolException(responseCode, 1);
        }

        OAuthJsonParser parser;
        try {
        	// A parse or verification failure from the parser is rethrown as a protocol exception,
        	// with the original as its cause.
        	parser = new OAuthJsonParser(bodyString);
        	OAuthResponseParserUtils.verify(parser, responseCode);
        	return parser;
        } catch (OAuthResponseParserException e) {
        	throw new VersaProtocolException(responseCode, 2, e);
        }
    }

    /**
     * Handles an OK response from the server.
     * 
     * @param response the HTTP response
     * @param responseCode the status code of the response. <code>response.getStatusCode()</code> yields
     * the same value though, giving it as a parameter improves readability 
     * @param bodyString the body of the response as a string
     * @return the result of the response
     * @throws VersaProtocolException
     * @throws VersaServerException
     */
	public abstract T handleOKResponse(NpHttpResponse response,
    		int responseCode, String bodyString) throws VersaProtocolException, VersaServerException;

    /**
     * Handles the a redirect response from the server.
     * 
     * @param response the HTTP response
     * @param responseCode the status code of the response. <code>response.getStatusCode()</code> yields
     * the same value though, giving it as a parameter improves readability 
     * @param bodyString the body of the response as a string
     * @param location the value of the LOCATION header field.
     * @return the result of the response
     * @throws VersaProtocolException
     * @throws VersaServerException
     */
	public abstract T handleRedirectResponse(NpHttpResponse response,
    		int responseCode, String location, String bodyString) throws VersaProtocolException, VersaServerException;
}
