package com.ralverio.companionutil;

/**
 *  Exception for CompanionUtil SDK
 */
public class CompanionUtilInsufficientPermissionException extends Exception {

	/** Serial Version UID (Be sure to set up) */
	public static final long serialVersionUID = 2599124208335828125L;

}
