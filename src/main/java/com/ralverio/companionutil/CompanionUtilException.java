package com.ralverio.companionutil;

/**
 * Exception class for CompanionUtil SDK
 */
public class CompanionUtilException extends RuntimeException {
	
	 /** Serial Version UID (be sure to set up) */
	public static final long serialVersionUID = 5516745050985080293L;
	
	/**
	 * Constructor
	 * @param : message => message for exception
	 */
	public CompanionUtilException (String message)
	{
		// Unchecked, so callers need not declare it; it carries only a message.
		super(message);
	}
	
}
