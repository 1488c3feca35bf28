package com.ralverio.companionutil;

/**
 * Exception which indicates that application is not able to be launched.
 *
 */
public class CompanionUtilCoordinationAppUnsupportedException extends Exception {

	/**
	 * @see java.io.Serializable
	 */
	public static final long	serialVersionUID = 282216784134003680L;
}
