package com.ralverio.companionutil;

/**
 * Receives an exception thrown while CompanionUtilOAuthClient starts an authorization.
 */
public interface CompanionUtilAuthorizeExceptionCallback {
    public void callbackCall(Exception e);
}
