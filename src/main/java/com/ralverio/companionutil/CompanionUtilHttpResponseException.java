package com.ralverio.companionutil;

import java.io.IOException;

/**
 * Http communication status code and exception message
 */
public class CompanionUtilHttpResponseException extends IOException {

	public static final long serialVersionUID = 438449713655951675L;
	
	/**
	 * HTTP status code, which stays -1 unless a constructor sets it.
	 */
	public int mStatusCode = -1;

	/**
	 * Server error code, where -1 means unknown. The two-argument constructor always leaves it at
	 * -1.
	 */
	public int mErrorCode = -1;
	
	/**
	 * Constructor
	 * @param	status_code		:	HTTP status code
	 * @param	error_code		:	App/Hub error code,if not known,set negative value.
	 * @param	error_detail	:	App/Hub error description
	 */
	public CompanionUtilHttpResponseException (int status_code,	int error_code, String error_detail) {
		// The detail text becomes the exception message returned by getMessage().
		super(error_detail);
		mStatusCode = status_code;
		mErrorCode = error_code;
	}
	
	/**
	 * Constructor
	 * @param	status_code		:	HTTP status code
	 * @param	error_detail	:	App/Hub error description
	 */
	public CompanionUtilHttpResponseException (int status_code, String error_detail) {
		super(error_detail);
		mStatusCode = status_code;
		mErrorCode = -1;
	}
	
	/**
	 * Retrieve Error code from Server
	 * @return error_code	:	If not known,it's negative value.
	 */
	public int getErrorCode () {
		return mErrorCode;
	}
	
	/**
	 * Retrieve HTTP Status code from HTTP
	 * @return status_code	:	If not known,it's negative value.
	 */
	public int getStatusCode () {
		return mStatusCode;
	}
}
