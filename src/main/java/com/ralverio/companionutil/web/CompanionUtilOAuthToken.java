package com.ralverio.companionutil.web;

/**
 * The token of a sign-in; accessToken stays null until one is held.
 */
public class CompanionUtilOAuthToken implements Cloneable {
    public String accessToken;
    public String idToken;
    public String expirationDate;
    public String digest;

    @Override
    public CompanionUtilOAuthToken clone() {
        try {
            return (CompanionUtilOAuthToken) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
