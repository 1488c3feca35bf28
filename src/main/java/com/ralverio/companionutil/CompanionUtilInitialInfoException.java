package com.ralverio.companionutil;

/**
 * Exception for CompanionUtil SDK 
 */
public class CompanionUtilInitialInfoException extends RuntimeException {

	/** Serial Version UID (Be sure to set up) */
	public static final long serialVersionUID = 6798884844309381838L;

	public int mError = 0;

	/**
	 * Constructor
	 * @param	msg		:	message for exception
	 * @param	error	:	error code
	 */
	public CompanionUtilInitialInfoException (final String msg, final int error) {
		super(msg);
		// The only constructor always stores this code beside the message, and the exception is
		// unchecked.
		mError = error;
	}

}
