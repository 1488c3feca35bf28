package com.ralverio.companionutil;

/**
 * Receives an exception thrown while CompanionUtilOAuthClient starts a sign-in.
 */
public interface CompanionUtilSigninExceptionCallback {
    public void callbackCall(Exception e);
}
