package com.draratro.snei.np.android.sso.share.data;

/**
 * What a reason code asks of the caller. An error that the OAuth server returns can be resolved
 * by signing in again, so its result carries an intent that opens the sign-in page.
 */
public final class CommonReasonCodeSpec {

    public final boolean returnIntentInAuthenticator;

    private CommonReasonCodeSpec(boolean returnIntentInAuthenticator) {
        this.returnIntentInAuthenticator = returnIntentInAuthenticator;
    }

    public static CommonReasonCodeSpec lookupReasonCodeSpec(int reasonCode) {
        boolean server = CommonReasonCode.getCategory(reasonCode) == CommonReasonCode.VERSA_SERVER;
        return new CommonReasonCodeSpec(server && !CommonReasonCode.isUserCancel(reasonCode));
    }

    public boolean isReturnIntentInAuthenticator() {
        return returnIntentInAuthenticator;
    }
}
