package com.draratro.snei.np.android.sso.share.data;

/**
 * What a reason code asks of the caller. An error that the OAuth server returns can be resolved
 * by signing in again, and a call made without an activity needs the caller to show the sign-in
 * page: their results carry an intent that opens it.
 */
public final class CommonReasonCodeSpec {

    public final boolean returnIntentInAuthenticator;

    private CommonReasonCodeSpec(boolean returnIntentInAuthenticator) {
        this.returnIntentInAuthenticator = returnIntentInAuthenticator;
    }

    public static CommonReasonCodeSpec lookupReasonCodeSpec(int reasonCode) {
        boolean server = CommonReasonCode.getCategory(reasonCode) == CommonReasonCode.VERSA_SERVER;
        return new CommonReasonCodeSpec((server && !CommonReasonCode.isUserCancel(reasonCode))
                || reasonCode == CommonReasonCode.NO_ACTIVITY);
    }

    public boolean isReturnIntentInAuthenticator() {
        return returnIntentInAuthenticator;
    }
}
