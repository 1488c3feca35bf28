package com.draratro.snei.np.android.sso.client.internal.delegate.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;

/**
 * Sends numbered requests to the SSO service over one session. Every request carries the caller's
 * package name.
 */
public class SsoServiceCaller {

    public final String packageName;
    public final SsoServiceSession session;

    public SsoServiceCaller(Context context, Intent serviceIntent) {
        this.session = new SsoServiceSession(context, serviceIntent);
        this.packageName = context.getPackageName();
    }

    /**
     * 内部セッションクラスを返します。
     * @return 内部セッションクラス
     */
    public SsoServiceSession getSession() {
        return session;
    }

    /**
     * リクエストコード 7 のリクエストを発行します。
     * @param extras 追加値
     * @return 応答データ
     * @throws NpamReasonCodeException Errors on operation
     */
    public Bundle request7(final Bundle extras) throws NpamReasonCodeException {
        // Each requestN method differs only in the code written by buildRequest. All of them block
        // until the service responds.
        return session.invoke(buildRequest(7, extras));
    }

    /**
     * Copies dictionary so the caller's bundle is not changed. The code and package name are
     * written after the copy, so they override the same keys in it.
     */
    public final Bundle buildRequest(int reqeustCode, final Bundle dictionary) {
        final Bundle extras = new Bundle(dictionary);
        extras.putInt("kxl", reqeustCode);
        extras.putString("androidPackageName", packageName);
        return extras;
    }

    /**
     * リクエストコード 1 のリクエストを発行します。
     * @param extras 追加値
     * @return 応答データ
     * @throws NpamReasonCodeException Errors on operation
     */
    public Bundle request1(final Bundle extras) throws NpamReasonCodeException {
        return session.invoke(buildRequest(1, extras));
    }

    /**
     * リクエストコード 2 のリクエストを発行します。
     * @param extras 追加値
     * @return 応答データ
     * @throws NpamReasonCodeException Errors on operation
     */
    public Bundle request2(final Bundle extras) throws NpamReasonCodeException {
        return session.invoke(buildRequest(2, extras));
    }

    /**
     * リクエストコード 6 のリクエストを発行します。
     * @param extras 追加値
     * @return 応答データ
     * @throws NpamReasonCodeException Errors on operation
     */
    public Bundle request6(Bundle extras) throws NpamReasonCodeException {
        return session.invoke(buildRequest(6, extras));
    }

    /**
     * リクエストコード 3 のリクエストを発行します。
     * @param extras 追加値
     * @return 応答データ
     * @throws NpamReasonCodeException Errors on operation
     */
    public Bundle request3(Bundle extras) throws NpamReasonCodeException {
        return session.invoke(buildRequest(3, extras));
    }

    /**
     * SSOサービスのAndroidアクティビティを開始します。
     * @param activity 現在のアクティビティ
     * @param intent 開始するSSOのAndroidアクティビティのインテント
     * @return 結果データ
     * @throws NpamReasonCodeException Errors on operation
     */
    public Bundle startServiceActivity(Activity activity, Intent intent) throws NpamReasonCodeException {
        // Blocks until the started activity reports back through the session.
        return session.startActivityAndWait(activity, intent);
    }

    /**
      * リクエストコード 4 のリクエストを発行します。
      * @return 応答データ
      * @throws NpamReasonCodeException Errors on operation
      */
    public Bundle request4() throws NpamReasonCodeException {
        // Request 4 takes no extras; only the code and package name are sent.
        return session.invoke(buildRequest(4, new Bundle()));
    }

    /**
      * リクエストコード 5 のリクエストを発行します。
      * @param extras 追加値
      * @return 応答データ
      * @throws NpamReasonCodeException Errors on operation
      */
    public Bundle request5(Bundle extras) throws NpamReasonCodeException {
        return session.invoke(buildRequest(5, extras));
    }
}
