package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * The OAuth server answered in a form that the client cannot use. The code tells how: 1 for a
 * wrong content type or an unexpected redirect, 2 for a body or location without what it needs.
 */
public class VersaProtocolException extends VersaException {

	public static final long serialVersionUID = 1L;

	public final int statusCode;
	public final int protocolErrorCode;

	public VersaProtocolException(int statusCode, int protocolErrorCode) {
		this.statusCode = statusCode;
		this.protocolErrorCode = protocolErrorCode;
	}

	public VersaProtocolException(int statusCode, int protocolErrorCode, Throwable cause) {
		super(cause);
		this.statusCode = statusCode;
		this.protocolErrorCode = protocolErrorCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public int getProtocolErrorCode() {
		return protocolErrorCode;
	}

	@Override
	public String toString() {
		return super.toString() + ",status_code=" + statusCode + ",protocol_error_code=" + protocolErrorCode;
	}
}
