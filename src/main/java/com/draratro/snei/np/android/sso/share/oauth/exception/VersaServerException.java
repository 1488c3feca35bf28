package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * The OAuth server refused the request: its HTTP status and the error fields of its answer
 * ("error", "error_code", "error_description").
 */
public class VersaServerException extends VersaException {

	public static final long serialVersionUID = 1L;

	public final int statusCode;
	public final int errorCode;
	public final String error;
	public final String errorDescription;

	public VersaServerException(int statusCode, int errorCode, String error, String errorDescription) {
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		this.error = error;
		this.errorDescription = errorDescription;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	@Override
	public String toString() {
		return super.toString() + ",status_code=" + statusCode + ",error_code=" + errorCode + ",error=" + error
				+ ",error_description=" + errorDescription;
	}
}
