package com.ralverio.companionutil;

/**
 * <div class="ja">
 * SIGN INが完了していない時に呼び出した際に通知されます。
 * </div>
 *
 * <div class="en">
 * This exception occurs when sign-in process not yet complete while this API is being called.
 * </div>
 *
 * @see CompanionUtilManager#getOnlineId()
 * @see CompanionUtilManager#getAccessToken()
 */
public class CompanionUtilNotSigninException extends RuntimeException {
    /**
     * serialVersionUID
     */
    public static final long serialVersionUID = 1199507909025721008L;

    /**
     * Unchecked, so callers of getOnlineId and getAccessToken are not forced to catch it. Calling
     * isSignin first avoids it.
     */
    public CompanionUtilNotSigninException(String message) {
        super(message);
    }
}
