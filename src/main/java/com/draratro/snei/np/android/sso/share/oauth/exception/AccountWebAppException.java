/*
 * Carries an integer PDR error code alongside an optional cause, and folds both into the string
 * form so logs show the code without a separate lookup.
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

public class AccountWebAppException extends NpamException {

	/**
	 * Serial version UID of this class
	 */
	public static final long serialVersionUID = 1145450595160819775L;

	public final int pdrErrorCode;

	public AccountWebAppException(int pdrErrorCode) {
		this.pdrErrorCode = pdrErrorCode;
	}

	public AccountWebAppException(int pdrErrorCode, Throwable throwable) {
		super(throwable);
		this.pdrErrorCode = pdrErrorCode;
	}
	
	public int getPdrErrorCode() {
		return pdrErrorCode;
	}
	
	/**
	 * Appends the code after the base text. For example, code 5 with no cause gives the class name
	 * followed by ",pdr_error_code=5", and a cause adds ",cause=[...]" holding the cause's own
	 * string form.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(super.toString());
		builder.append(",");
		builder.append("pdr_error_code=");
		builder.append(pdrErrorCode);
		
		Throwable throwable = getCause();
		if (throwable != null) {
			builder.append(",");
			builder.append("cause=[");
			builder.append(throwable.toString());
			builder.append("]");
		}
		
		return builder.toString();
	}
}
