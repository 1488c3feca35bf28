package com.ralverio.companionutil;

/**
 * Http communication status code and exception message
 */
public class CompanionUtilHttpResponseLoginException extends CompanionUtilHttpResponseException {
	
	public static final long serialVersionUID = 6497672841530947130L;
	
	/**
	 * Constructor
	 * @param	status_code		:	HTTP status code
	 * @param	error_code		:	App/Hub error code,if not known,set negative value.
	 * @param	error_detail	:	App/Hub error description
	 */
	public CompanionUtilHttpResponseLoginException (int status_code, int error_code, String error_detail) {
		// Adds no fields; the type alone lets catch blocks tell these failures apart from the
		// parent.
		super(status_code, error_code, error_detail);
	}
	
	/**
	 * Constructor
	 * @param	status_code		:	HTTP status code
	 * @param	error_detail	:	App/Hub error description
	 */
	public CompanionUtilHttpResponseLoginException (int status_code, String error_detail) {
		// The error code stays -1, as in the parent.
		super(status_code, error_detail);
	}	
}
