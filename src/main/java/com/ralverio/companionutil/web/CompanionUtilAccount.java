package com.ralverio.companionutil.web;

/**
 * The signed-in user's account, as CompanionUtilAccountClient reads it from the account info.
 */
public class CompanionUtilAccount implements Cloneable {
    public String accountId;
    public String mAccountId;
    public String onlineId;
    public String region;
    public String language;
    public boolean ps4Available;
    /** The whole account info body. */
    public String jsonString;

    @Override
    public CompanionUtilAccount clone() {
        try {
            return (CompanionUtilAccount) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "onlineId[" + onlineId + "],region[" + region + "],language[" + language + "]";
    }
}
