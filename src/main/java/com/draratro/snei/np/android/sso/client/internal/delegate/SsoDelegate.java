/*
 * Declares what one SSO access method offers: login, authorization, interactive login and account
 * verification, which each return an AccountManagerFuture and take a callback and handler. It also
 * declares account switching, the SSO type and disposal.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.SsoType;

/**
 * SSO一式にアクセスする一つの方法を表現するデリゲートです。
 * <p>
 * SSO一式にアクセスする一つの方法を表現する点やAuthenticator
 * クライアントSDKの個々の操作処理内容を隠蔽する点から、デリゲートと呼称されます。
 */
public interface SsoDelegate {

    /**
     * BaseSsoDelegate's version returns false when the delegate is unusable or the name is
     * rejected, and queues a sign-out when the session id changes.
     */
    boolean changeAccount(String name);

    SsoType getSsoType();

    /**
     * In BaseSsoDelegate only the first call has an effect.
     */
    void dispose();

    AccountManagerFuture<Bundle> login(Activity activity, String accountName, String productId, String clientId, String state, String scope, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException;

    AccountManagerFuture<Bundle> authorize(Activity activity, String productId, String clientId, String state, String scope, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler, boolean returnAuthCode) throws InvalidInstanceException, UnsupportedOperationException;

    AccountManagerFuture<Bundle> loginInteractive(boolean requestVerify, Activity activity, String accountName, String productId, String clientId, String state, String scope, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException;

    AccountManagerFuture<Boolean> verifyAccount(Activity activity, String accountName, String productId, AccountManagerCallback<Boolean> callback, Handler handler) throws InvalidInstanceException;
}
