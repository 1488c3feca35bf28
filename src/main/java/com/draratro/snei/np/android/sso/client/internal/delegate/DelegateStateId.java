package com.draratro.snei.np.android.sso.client.internal.delegate;

/**
 * デリゲートの実行時状態を表す ID です。
 */
public enum DelegateStateId {

    /** サインインしていない状態です。デリゲート生成直後はこの状態です。 */
    SignedOut,

    /** サインインしている状態です。 */
    SignedIn,

    /** セッションが無効になった状態です。この状態のデリゲートは利用できないため、破棄した上で改めて生成してください。 */
    Invalidated,

    /** デリゲートが破棄され、再利用できない状態です。 */
    Disposed,
}
