/*
 * Pairs an integer reason code with the usual message and cause options. Every one of the four
 * constructors sets the code, and the string form appends it.
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

public class NpamReasonCodeException extends NpamException {

	/**
	 * Serial version UID of this class
	 */
	public static final long serialVersionUID = 4953539383132110445L;

	public final int reasonCode;

	public NpamReasonCodeException(int reasonCode) {
		this.reasonCode = reasonCode;
	}

	public NpamReasonCodeException(int reasonCode, String message) {
		super(message);
		this.reasonCode = reasonCode;
	}
	
	public NpamReasonCodeException(int reasonCode, Throwable throwable) {
		super(throwable);
		this.reasonCode = reasonCode;
	}

	public NpamReasonCodeException(int reasonCode, String message, Throwable throwable) {
		super(message, throwable);
		this.reasonCode = reasonCode;
	}
	
	public int getReasonCode() {
		return reasonCode;
	}
	
	/**
	 * Yields the base string plus ",reason_code=N". For example, code 2 with message "x" gives the
	 * class name, then ": x", then ",reason_code=2".
	 */
	@Override
	public String toString() {
		return new StringBuilder(super.toString()).append(",").append("reason_code=").append(reasonCode).toString();
	}
}
