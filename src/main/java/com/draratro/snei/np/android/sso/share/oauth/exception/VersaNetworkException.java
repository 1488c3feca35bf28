package com.draratro.snei.np.android.sso.share.oauth.exception;

import java.io.IOException;

/**
 * An exception indicates that networking-related problem occurs. 
 */
public class VersaNetworkException extends VersaException {

	/**
     * Serial version UID of this class
     */
	public static final long serialVersionUID = 5183034901993340519L;

	/**
	 * Constructs a new VersaNetworkException with the specified cause
	 * 
	 * @param cause the specified cause of this VersaNetworkException
	 */
	public VersaNetworkException(IOException cause) {
		// Only an IOException is accepted, so this type always wraps an I/O failure.
		super(cause);
	}
}
