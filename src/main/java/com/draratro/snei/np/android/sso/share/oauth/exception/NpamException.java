package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * An abstract base exception class of the NPAM.
 */
public abstract class NpamException extends Exception {

	/**
     * Serial version UID of this class
 	 */
	public static final long serialVersionUID = -5086425954902851113L;

	/**
	 * Constructs a new NpamException
	 */
	public NpamException() {
		// do nothing
	}

	/**
	 * Constructs a new NpamException with the specified detail message
	 * 
	 * @param message the specified detail message of this NpamException
	 */
	public NpamException(String message) {
		super(message);
	}

	/**
	 * Constructs a new NpamException with the specified cause
	 * 
	 * @param cause the specified cause of this NpamException
	 */
	public NpamException(Throwable cause) {
		// Throwable(cause) sets the detail message to cause.toString() when cause is non-null.
		// This means getMessage() returns the cause's text rather than null.
		super(cause);
	}

	/**
	 * Constructs a new NpamException with the specified detail message and
	 * cause.
	 * 
	 * @param message the specified detail message of this NpamException
	 * @param cause the specified cause of this NpamException
	 */
	public NpamException(String message, Throwable cause) {
		// All four constructors delegate to Exception unchanged. Subclasses add their own fields,
		// such as codes.
		super(message, cause);
	}

}
