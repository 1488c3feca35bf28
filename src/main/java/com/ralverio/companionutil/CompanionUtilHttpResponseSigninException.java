package com.ralverio.companionutil;

/**
 * Http communication status code and exception message
 */
public class CompanionUtilHttpResponseSigninException extends CompanionUtilHttpResponseException {

	public static final long serialVersionUID = 6497672841530947130L;

	/**
	  * Constructor
	 */
	protected CompanionUtilHttpResponseSigninException () {
		// Status 0 and a null message, with the error code left at -1.
		super(0, null);
	}
}
