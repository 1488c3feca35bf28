package com.ralverio.companionutil;

/**
 * Thrown when a packet cannot be built or parsed: wrong size, ID, field length or encoding.
 */
public class CompanionUtilPacketCreateException extends Exception {

	public static final long serialVersionUID = 5095641473004507445L;

	public CompanionUtilPacketCreateException(String errorString) {
        super(errorString);
    }
}
