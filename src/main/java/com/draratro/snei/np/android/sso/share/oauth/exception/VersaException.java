package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * An abstract base exception class that contains common content of Versa access.
 */
public abstract class VersaException extends NpamException {

	/**
     * Serial version UID of this class
     */
	public static final long serialVersionUID = -5150596264710186094L;

	/**
	 * Constructs a new VersaException
	 */
	public VersaException() {
		// do nothing
	}

	/**
	 * Constructs a new VersaException with the specified cause
	 * 
	 * @param cause the specified cause of this VersaException
	 */
	public VersaException(Throwable cause) {
		// There is no message-only constructor. A subclass gets either no message or the text that
		// Throwable derives from the cause.
		super(cause);
	}

}
