package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * An exception that occurs from OAuthResponseParser.
 */
public class OAuthResponseParserException extends Exception {
	
	/**
	 * Serial version UID of this class
 	 */
	public static final long serialVersionUID = 8105777754331220339L;

	/**
	 * Constructs a new OAuthResponseParserException
	 */
	public OAuthResponseParserException() {
		super();
	}
	
	/**
	 * Constructs a new OAuthResponseParserException with the specified detail message
	 * 
	 * @param message The specified detail message of this OAuthResponseParserException
	 */
	public OAuthResponseParserException(String message) {
		super(message);
	}
	
	/**
	 * Constructs a new OAuthResponseParserException with the specified cause
	 * 
	 * @param cause the cause of this OAuthResponseParserException
	 */
	public OAuthResponseParserException(Throwable cause) {
		// This extends Exception directly, not NpamException. The versa handlers catch it and
		// rethrow it as the cause of a VersaProtocolException.
		super(cause);
	}
	
}
