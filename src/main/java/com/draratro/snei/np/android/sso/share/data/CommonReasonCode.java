package com.draratro.snei.np.android.sso.share.data;

/**
 * Reason codes: a category in the high 16 bits and a code within it in the low 16 bits.
 */
public final class CommonReasonCode {

    /** The user cancelled, or the wait was interrupted. */
    public static final int CANCELED = -2146500607;
    /** The call needs to show a page and was given no activity. */
    public static final int NO_ACTIVITY = -2131755004;
    /** Category of the errors that the OAuth server returns. */
    public static final int VERSA_SERVER = -2147287040;
    /** The OAuth server's error code for a sign-in that the user cancelled. */
    public static final int VERSA_USER_CANCEL = 4170;

    private CommonReasonCode() {
    }

    public static int makeReasonCode(int base, int code) {
        return (base & 0xFFFF0000) | (code & 0xFFFF);
    }

    public static int getCategory(int reasonCode) {
        return reasonCode & 0xFFFF0000;
    }

    public static boolean isUserCancel(int reasonCode) {
        return reasonCode == CANCELED || reasonCode == makeReasonCode(VERSA_SERVER, VERSA_USER_CANCEL);
    }
}
