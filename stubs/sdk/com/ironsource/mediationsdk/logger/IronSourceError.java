package com.ironsource.mediationsdk.logger;

/**
 * Stand-in for ironSource's error (com.ironsource.mediationsdk, legacy API not served): a code and
 * a message.
 */
public class IronSourceError {
	private final int code;
	private final String message;

	public IronSourceError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return "errorCode:" + code + ", errorMessage:" + message;
	}
}
