package com.ralverio.companionutil;

/**
 * Exception occurred while processing encryption/decryption.
 *
 */
public class CompanionUtilCipherProcException extends Exception {

	/**
	 * @see java.io.Serializable
	 */
	public static final long	serialVersionUID = 5095641473004507445L;

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            Message.
	 */
	public CompanionUtilCipherProcException(final String message) {
		// Carries only a message. No cause exception is attached.
		super(message);
	}
}
