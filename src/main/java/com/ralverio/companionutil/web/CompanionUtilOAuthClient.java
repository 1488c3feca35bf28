/*
 * Holds one process-wide OAuth client that wraps an SsoClientManager built from a numeric SSO type
 * code, and routes sign-in, authorize and sign-out requests through it. initialize keeps its
 * context, listener, handler and type code in an Initialize record, so changeSsoTypes,
 * updateInstance and setup can rebuild the manager later without the caller supplying them again.
 * setup then loads the environment name, redirect URI, scopes, service entity and extra queries
 * into the singleton's fields, which every request method reads. Each sign-in or authorize call
 * checks permissions, cancels the tracked future, starts a new request and keeps its future in
 * mFuture. If the manager throws InvalidInstanceException, the call rebuilds the manager and runs
 * itself again; other failures go to the caller's exception callback.
 */
package com.ralverio.companionutil.web;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.ralverio.companionutil.CompanionUtilAuthorizationCustomParams;
import com.ralverio.companionutil.CompanionUtilAuthorizeExceptionCallback;
import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.ralverio.companionutil.CompanionUtilNpConfig;
import com.ralverio.companionutil.CompanionUtilRuntimePermissionUtils;
import com.ralverio.companionutil.CompanionUtilSigninExceptionCallback;
import com.ralverio.companionutil.CompanionUtilStoreInitialInfo;
import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.InsufficientRuntimePermissionException;
import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.InvalidSsoTypeException;
import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** OAuth認証を行うOAuth認証クライアントです。 */
public enum CompanionUtilOAuthClient {
    /**
     * このクラスのシングルトンインスタンスを取得します。
     */
    INSTANCE;

    /**
     * Current manager. It is null before initialize succeeds, after a failed rebuild and after
     * terminate; getSsoClientManager throws IllegalStateException while it is null.
     */
    public SsoClientManager mSsoClientManager;
    /**
     * Activity passed to the interactive sign-in and authorize calls. Only setup sets it and
     * terminate clears it; the no-display variants pass null instead.
     */
    public Activity mActivity;
    /**
     * Future of the request most recently started here. cancel, changeSsoTypes and terminate clear
     * it.
     */
    public AccountManagerFuture<Bundle> mFuture = null;
    /**
     * Environment name that setEnv hands to the manager. This field and the ones below stay null
     * until setup runs with a manager present.
     */
    public String mNpName;
    /**
     * Scope sent by the signin variants.
     */
    public String mSigninScope;
    /**
     * Scope sent by the authorize variants, which pass no access token.
     */
    public String mAuthorizeScope;
    /**
     * Redirect URI for this app's package, used by every request, including sign-out.
     */
    public String mRedirectUri;
    /**
     * Extra query parameters sent with every request; setExtraQueries builds them, including the
     * nested bundle under "3OC".
     */
    public Bundle mExtraQueries;
    public String mServiceEntity;
    public static final String TAG = CompanionUtilOAuthClient.class.getSimpleName();

    /**
     * Arguments from the last initialize call. While this is null, changeSsoTypes does nothing and
     * updateInstance returns false.
     */
    public Initialize mInitialize;

    /**
     * Record of the initialize arguments used to rebuild the manager; only the type code changes
     * after construction.
     */
    private static class Initialize {
        public Context context;
        public OnExternalSsoEventListener listener;
        public Handler handler;
        public int useSsoTypes;

        public Initialize(final Context context, final OnExternalSsoEventListener listener, final Handler handler,
            final int useSsoTypes) {
            this.context = context;
            this.listener = listener;
            this.handler = handler;
            this.useSsoTypes = useSsoTypes;
        }

        public void setUseSsoTypes(final int useSsoTypes) {
            this.useSsoTypes = useSsoTypes;
        }

        /**
         * Converts the stored type code to specs through the static getUseSsoSpec, using flag 0.
         */
        public List<SsoSpec> getUseSsoSpec() {
            return CompanionUtilOAuthClient.getUseSsoSpec(useSsoTypes);
        }
    }

    /**
     * Same as the two-argument form with specFlag 0.
     */
    public static List<SsoSpec> getUseSsoSpec(final int useSsoTypes) {
        return getUseSsoSpec(useSsoTypes, 0);
    }

    /**
     * Builds a new ordered spec list for a type code, and every entry carries specFlag. Example:
     * code 3 gives SSO_SERVICE, INAPP_WEBVIEW, WEB_BROWSER in that order; code 1 gives SSO_SERVICE
     * then WEB_BROWSER; code 2 gives INAPP_WEBVIEW alone; code 0 gives WEB_BROWSER alone.
     */
    public static List<SsoSpec> getUseSsoSpec(final int useSsoTypes, final int specFlag) {
        List<SsoSpec> result = new ArrayList<SsoSpec>();
        switch(useSsoTypes) {
        case 0:
            result.add(new SsoSpec(SsoType.WEB_BROWSER, specFlag));
            break;
        case 1:
            result.add(new SsoSpec(SsoType.SSO_SERVICE, specFlag));
            result.add(new SsoSpec(SsoType.WEB_BROWSER, specFlag));
            break;
        case 2:
            result.add(new SsoSpec(SsoType.INAPP_WEBVIEW, specFlag));
            break;
        case 3:
            result.add(new SsoSpec(SsoType.SSO_SERVICE, specFlag));
            result.add(new SsoSpec(SsoType.INAPP_WEBVIEW, specFlag));
            result.add(new SsoSpec(SsoType.WEB_BROWSER, specFlag));
            break;
        // Any other code, for example 7 or -1, falls back to the single WEB_BROWSER spec, the same
        // as code 0.
        default:
            result.add(new SsoSpec(SsoType.WEB_BROWSER, specFlag));
        }
        return result;
    }

    /**
     * OAuth 認証クライアントの初期化をおこないます。
     *
     * @param context アプリケーションのコンテキスト
     * @param listener {@link OnExternalSsoEventListener}
     * @param handler Handler
     * @param useSsoTypes 利用するSSO種別
     */
    public void initialize(final Context context, final OnExternalSsoEventListener listener, final Handler handler,
        final int useSsoTypes) {
        CompanionUtilLogUtil.i(TAG, "initialize");
        // The arguments are stored before the manager is built, so updateInstance and setup can
        // retry later even if this attempt fails.
        mInitialize = new Initialize(context, listener, handler, useSsoTypes);
        try {
            // Every exception is logged and not rethrown, and mSsoClientManager keeps its previous
            // value (null on a first call). The failure then shows up later, when
            // getSsoClientManager throws.
            mSsoClientManager = SsoClientManager.get(context, mInitialize.getUseSsoSpec(), listener, handler);
        } catch (InsufficientRuntimePermissionException e) {
            // Logs the permissions the exception reports as revoked.
            CompanionUtilLogUtil.e(TAG, "InsufficientRuntimePermissionException:" + Arrays.toString(e.getRevokedPermissions()));
        } catch (InvalidSsoTypeException e) {
            CompanionUtilLogUtil.e(TAG, "InvalidSsoTypeException");
        } catch (InsufficientApkCapabilityException e) {
            CompanionUtilLogUtil.e(TAG, "InsufficientApkCapabilityException");
        } catch (SecurityException e) {
            CompanionUtilLogUtil.e(TAG, "SecurityException");
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * Every digest read and write goes through this one private preferences file, named after this
     * class.
     */
    public static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences("com.ralverio.companionutil.web.CompanionUtilOAuthClient",
            Context.MODE_PRIVATE);
    }

    /**
     * Returns false only when the given digest and the stored one are both non-empty and differ.
     * Example: stored "a" and given "b" gives false; nothing stored, or a null given value, gives
     * true.
     */
    public static boolean isMatchDigest(final Context context, final String checkDigest) {
        boolean ret = true;
        final String lastDigest = getPreferences(context).getString("digest", "");
        if (checkDigest != null && !checkDigest.isEmpty() && lastDigest != null && !lastDigest.isEmpty()) {
            if (!checkDigest.equals(lastDigest)) {
                ret = false;
            }
        }
        CompanionUtilLogUtil.d(TAG, "[ret]" + ret + "[last]" + lastDigest + "[now]" + checkDigest);
        return ret;
    }

    /**
     * Stores an empty string, which isMatchDigest treats as having no stored digest, so the next
     * check passes whatever digest is given.
     */
    public static void clearDigest(final Context context) {
        setDigest(context, "");
    }

    public static void setDigest(final Context context, final String digest) {
        final SharedPreferences pref = getPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putString("digest", digest);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * OAuth認証時に利用する SSO種別を変更します。
     * @param useSsoTypes 利用するSSO種別
     */
    public void changeSsoTypes(final int useSsoTypes) {
        CompanionUtilLogUtil.i(TAG, "changeSsoTypes");
        if (mInitialize != null) {
            try {
                // When the code is unchanged, nothing is rebuilt, and the current manager and
                // future are kept.
                if (mInitialize.useSsoTypes != useSsoTypes) {
                    mInitialize.setUseSsoTypes(useSsoTypes);
                    if (mSsoClientManager != null) {
                        // The old manager is disposed and its future dropped before the
                        // replacement is built, so cancel never targets a request of a disposed
                        // manager.
                        mSsoClientManager.dispose();
                        mSsoClientManager = null;
                        mFuture = null;
                    }
                    // If this build throws, the manager stays null while mInitialize already holds
                    // the new code; a later updateInstance or setup retries with that code.
                    mSsoClientManager = SsoClientManager.get(mInitialize.context, mInitialize.getUseSsoSpec(), mInitialize.listener, mInitialize.handler);
                }
            } catch (InsufficientRuntimePermissionException e) {
                CompanionUtilLogUtil.e(TAG, "InsufficientRuntimePermissionException:" + Arrays.toString(e.getRevokedPermissions()));
            } catch (InvalidSsoTypeException e) {
                CompanionUtilLogUtil.e(TAG, "InvalidSsoTypeException");
            } catch (InsufficientApkCapabilityException e) {
                CompanionUtilLogUtil.e(TAG, "InsufficientApkCapabilityException");
            } catch (SecurityException e) {
                CompanionUtilLogUtil.e(TAG, "SecurityException");
            } catch (Exception e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            }
        }
    }

    /**
     * OAuth認証クライアントのインスタンスを更新します。
     * @return true if a new manager took the place of the current one
     */
    public boolean updateInstance() {
        CompanionUtilLogUtil.i(TAG, "updateInstance");
        // Without a stored initialize record there is nothing to build from, so the method returns
        // false.
        if(mInitialize != null) {
            try {
                // Replaces the reference without disposing the current manager. If get throws, the
                // old reference stays and the method falls through to false, which is what makes
                // the request methods give up on their retry.
                mSsoClientManager = SsoClientManager.get(mInitialize.context, mInitialize.getUseSsoSpec(), mInitialize.listener, mInitialize.handler);
                return true;
            } catch (InsufficientRuntimePermissionException e) {
                CompanionUtilLogUtil.e(TAG, "InsufficientRuntimePermissionException:" + Arrays.toString(e.getRevokedPermissions()));
            } catch (InvalidSsoTypeException e) {
                CompanionUtilLogUtil.e(TAG, "InvalidSsoTypeException");
            } catch (InsufficientApkCapabilityException e) {
                CompanionUtilLogUtil.e(TAG, "InsufficientApkCapabilityException");
            } catch (SecurityException e) {
                CompanionUtilLogUtil.e(TAG, "SecurityException");
            } catch (Exception e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            }
        }
        return false;
    }
    /**
     * OAuth認証処理をキャンセルします。
     */
    public void cancel() {
        // Does nothing unless both a manager and a tracked future exist.
        if (mSsoClientManager != null && mFuture != null) {
            try {
                // Future処理中
                if (!mFuture.isDone() && !mFuture.isCancelled()) {
                    // Only a future still in progress is cancelled, with permission to interrupt
                    // its work.
                    mFuture.cancel(true);
                }
            } finally {
                // The reference is dropped even if cancel throws, so the same future is not
                // cancelled again.
                mFuture = null;
            }
        }
    }

    /**
     * CompanionUtilOAuthClientが保持するリソースを解放します。
     */
    public void terminate() {
        // After this runs, requests fail with IllegalStateException through their exception
        // callbacks until updateInstance or setup builds a new manager from the kept initialize
        // record.
        if (mSsoClientManager != null) {
            // The null check above guarantees this call does not throw.
            getSsoClientManager().dispose();
            mActivity = null;
            mFuture = null;
            mSsoClientManager = null;
        }
    }

    /**
     * OAuth認証情報のセットアップをおこないます。
     *
     * @param activity Activityコンテキスト
     */
    public void setup(final Activity activity) {
        // Rebuilds the manager from the stored initialize arguments when it is missing, for
        // example after terminate or after a failed initialize.
        if (mSsoClientManager == null) {
            updateInstance();
        }
        // If no manager could be built, the activity and request fields keep their old values.
        if (mSsoClientManager != null) {
            mActivity = activity;
            CompanionUtilStoreInitialInfo info = CompanionUtilStoreInitialInfo.getInstance();
            // The environment name is read for this activity; setEnv below passes it to the
            // manager.
            mNpName = new CompanionUtilNpConfig().getNpName(mActivity);
            // The redirect URI is looked up by the activity's package name.
            mRedirectUri = info.getRedirectUri(mActivity.getPackageName());
            mSigninScope = info.getScope();
            mAuthorizeScope = info.getAuthorizationScope();
            mServiceEntity = info.getServiceEntity();
            // These two steps run last and only when a manager exists, because setEnv needs the
            // name read above and setAuthorizeExtraQueries reads the manager's SSO type.
            setEnv();
            setExtraQueries(activity);
        }
    }

    /**
     * OAuth認証処理のインターフェースを返却します。
     * Signin などの認証処理の内部で利用します。
     */
    public SsoClientManager getSsoClientManager() {
        // Throws instead of returning null. The request methods catch this in their generic
        // handler and pass it to the exception callback.
        if (mSsoClientManager == null) {
            throw new IllegalStateException("mNpAccountManager is null");
        }
        return mSsoClientManager;
    }

    /**
     * OAuth 認証（ユーザログイン）処理を行います。<br>
     * <p>
     * @param accountId
    *            ログインするユーザのアカウントID
     * @param accessToken
    *            アクセストークン
     * @param callback
    *            コールバックインターフェース
     * @param exceptionCallback
    *            例外発生時に呼び出されるコールバックインターフェース
     */
    public void signin(final String accountId, final String accessToken,
                       final AccountManagerCallback<Bundle> callback,
                       final CompanionUtilSigninExceptionCallback exceptionCallback) {
        // Delegates with forceLoginFlag false.
        signin(accountId, accessToken, false, callback, exceptionCallback);
    }

    /**
     * OAuth 認証（ユーザログイン）処理を行います。<br>
     * <p>
     * @param accountId
    *            認証実行時に、ログインアカウントとして使用する PSNアカウントID
     * @param accessToken
    *            アクセストークン
     * @param forceLoginFlag
    *            ログイン状態を判定しない場合 true
     * @param callback
    *            コールバックインターフェース
     * @param exceptionCallback
    *            例外発生時に呼び出されるコールバックインターフェース
     */
    public void signin(final String accountId, final String accessToken,
                       final boolean forceLoginFlag,
                       final AccountManagerCallback<Bundle> callback,
                       final CompanionUtilSigninExceptionCallback exceptionCallback) {
        try {
            // checkPermissions can throw SecurityException, which the generic handler below passes
            // to exceptionCallback.
            checkPermissions();
            // Any request still running is cancelled first, so mFuture only ever tracks one
            // request.
            cancel();
            // Passing mActivity lets the manager show its sign-in screen; the scope, redirect URI,
            // service entity and extra queries all come from setup.
            AccountManagerFuture<Bundle> future = getSsoClientManager().signIn(forceLoginFlag, mActivity, accountId, accessToken, mSigninScope, mRedirectUri,
                mServiceEntity, mExtraQueries, callback, /*handler*/null);
            // A null future leaves nothing tracked, because cancel has already cleared mFuture.
            if (future == null) {
                return;
            }
            mFuture = future;
        } catch(InvalidInstanceException e){
            CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
            // On a stale instance the manager is rebuilt and the whole call is repeated with the
            // same arguments. If the rebuild fails, the original exception goes to the callback.
            if (!updateInstance()) {
                exceptionCallback.callbackCall(e);
                return;
            }
            signin(accountId, accessToken, forceLoginFlag, callback, exceptionCallback);
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            exceptionCallback.callbackCall(e);
        }
    }

    /**
     * OAuth 認証（ユーザログイン）処理を行います。<br>
     * ログイン画面は表示されません。<br>
     * <p>
     * @param accountId
    *            ログインするユーザのアカウントID
     * @param accessToken
    *            アクセストークン
     * @param callback
    *            コールバックインターフェース
     * @param exceptionCallback
    *            例外発生時に呼び出されるコールバックインターフェース
     */
    public void signinWithNoDisplay(final String accountId, final String accessToken,
                                    final AccountManagerCallback<Bundle> callback,
                                    final CompanionUtilSigninExceptionCallback exceptionCallback) {
        // Delegates with the force flag false.
        signinWithNoDisplay(accountId, accessToken, false, callback, exceptionCallback);
    }

    /**
     * OAuth 認証（ユーザログイン）処理を行います。<br>
     * ログイン画面は表示されません。<br>
     * <p>
     * @param accountId
    *            認証実行時に、ログインアカウントとして使用する PSNアカウントID
     * @param accessToken
    *            アクセストークン
     * @param forcseLoginFlag
    *            ログイン状態を判定しない場合 true
     * @param callback
    *            コールバックインターフェース
     * @param exceptionCallback
    *            例外発生時に呼び出されるコールバックインターフェース
     */
    public void signinWithNoDisplay(final String accountId, final String accessToken,
                                     final boolean forcseLoginFlag,
                                     final AccountManagerCallback<Bundle> callback,
                                     final CompanionUtilSigninExceptionCallback exceptionCallback) {
        try {
            checkPermissions();
            cancel();
            // Identical to signin except that the activity is null.
            AccountManagerFuture<Bundle> future = getSsoClientManager().signIn(forcseLoginFlag, null, accountId, accessToken,
                mSigninScope, mRedirectUri, mServiceEntity, mExtraQueries, callback, /*handler*/null);
            if (future == null) {
                return;
            }
            mFuture = future;
        } catch(InvalidInstanceException e){
            CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
            if (!updateInstance()) {
                exceptionCallback.callbackCall(e);
                return;
            }
            // Repeats this no-display call after a successful rebuild.
            signinWithNoDisplay(accountId, accessToken, forcseLoginFlag, callback, exceptionCallback);
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            exceptionCallback.callbackCall(e);
        }
    }

    /**
     * OAuth 認証（ユーザ切り替え）処理を行います。<br>
     *
     * @param accountId
    *            ログインするユーザのアカウントID
     * @param accessToken
    *            アクセストークン
     * @param callback
    *            コールバックインターフェース
     * @param exceptionCallback
    *            例外発生時に呼び出されるコールバックインターフェース
     */
    public void signinWithAnotherUser(final String accountId, final String accessToken,
                                      final AccountManagerCallback<Bundle> callback,
                                      final CompanionUtilSigninExceptionCallback exceptionCallback) {
        try {
            checkPermissions();
            cancel();
            // 現在のアカウントを先にサインアウトしておく
            signoutInternal(accountId);
            // The sign-out above is not awaited; its result is only logged in signoutInternal's
            // callback.
            AccountManagerFuture<Bundle> future = getSsoClientManager().signInAsAnotherAccount(mActivity, accountId, accessToken, mSigninScope,
                mRedirectUri, mServiceEntity, mExtraQueries, callback, /*handler*/null);
            if (future == null) {
                return;
            }
            mFuture = future;
        } catch(InvalidInstanceException e){
            CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
            if (!updateInstance()) {
                exceptionCallback.callbackCall(e);
                return;
            }
            // The retry repeats the sign-out as well as the request.
            signinWithAnotherUser(accountId, accessToken, callback, exceptionCallback);
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            exceptionCallback.callbackCall(e);
        }
    }
    /**
     * Signs the given account out with no activity and reports nothing to any caller: the result
     * or its failure is only logged. On InvalidInstanceException it rebuilds the manager and, if
     * that succeeds, calls itself again.
     */
    public final void signoutInternal(final String accountId) {
        try {
            getSsoClientManager().signOut(null, accountId, mRedirectUri, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(final AccountManagerFuture<Boolean> future) {
                    try {
                        // This runs in the completion callback, so getResult returns the finished
                        // boolean result.
                        CompanionUtilLogUtil.d(TAG, "SignOut result:" + future.getResult());
                    } catch (OperationCanceledException e) {
                        CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                    } catch (AuthenticatorException e) {
                        CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                    } catch (IOException e) {
                        CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                    }
                }
            }, null);
        } catch(InvalidInstanceException e){
            CompanionUtilLogUtil.w(TAG, InvalidInstanceException.class + ":" + e.getMessage());
            // If the rebuild fails, the sign-out is abandoned without retrying.
            if (!updateInstance()) {
                return;
            }
            signoutInternal(accountId);
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
        }
    }

    /**
     * OAuth 認証（アクセストークン発行）処理を行います。
     * <p>
     * @param accountId
     *            認証実行時に、ログインアカウントとして使用する PSNアカウントID
     * @param callback
     *            コールバックインターフェース
     * @param exceptionCallback
     *            例外発生時に呼び出されるコールバックインターフェース
     */
    public void authorize(final String accountId, final AccountManagerCallback<Bundle> callback,
                          final CompanionUtilAuthorizeExceptionCallback exceptionCallback) {
        try {
            checkPermissions();
            cancel();
            // Uses the authorize scope instead of the sign-in scope, and passes no access token.
            AccountManagerFuture<Bundle> future = getSsoClientManager().authorize(mActivity, accountId, mAuthorizeScope, mRedirectUri,
                mServiceEntity, mExtraQueries, callback, /*handler*/null);
            if (future == null) {
                return;
            }
            mFuture = future;
        } catch(InvalidInstanceException e){
            CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
            if (!updateInstance()) {
                exceptionCallback.callbackCall(e);
                return;
            }
            // Repeats the authorize call with the same arguments after a successful rebuild.
            authorize(accountId, callback, exceptionCallback);
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            exceptionCallback.callbackCall(e);
        }
    }

    /**
     * OAuth 認証（アクセストークン発行）処理を行います。認証画面は表示されません。
     *
     * @param accountId
     *            認証実行時に、ログインアカウントとして使用する PSNアカウントID
     * @param callback
     *            コールバックインターフェース
     * @param exceptionCallback
     *            例外発生時に呼び出されるコールバックインターフェース
     */
    public void authorizeWithNoDisplay(final String accountId,
                                       final AccountManagerCallback<Bundle> callback,
                                       final CompanionUtilAuthorizeExceptionCallback exceptionCallback) {
        try {
            checkPermissions();
            cancel();
            // Identical to authorize except that the activity is null.
            AccountManagerFuture<Bundle> future = getSsoClientManager().authorize(null, accountId, mAuthorizeScope,
                mRedirectUri, mServiceEntity, mExtraQueries, callback, /*handler*/null);
            if (future == null) {
                return;
            }
            mFuture = future;
        } catch(InvalidInstanceException e){
            CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
            if (!updateInstance()) {
                exceptionCallback.callbackCall(e);
                return;
            }
            // Repeats this no-display call after a successful rebuild.
            authorizeWithNoDisplay(accountId, callback, exceptionCallback);
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            exceptionCallback.callbackCall(e);
        }
    }

    /**
     * OAuth 認証（ユーザ切り替え）処理を行います。
     *
     * @param accountId
     *            ログインするユーザのアカウントID
     * @param callback
     *            コールバックインターフェース
     * @param exceptionCallback
     *            例外発生時に呼び出されるコールバックインターフェース
     */
    public void authorizeWithAnotherUser(final String accountId,
                                         final AccountManagerCallback<Bundle> callback,
                                         final CompanionUtilAuthorizeExceptionCallback exceptionCallback) {
        try {
            checkPermissions();
            cancel();
            // 現在のアカウントを先にサインアウトしておく
            signoutInternal(accountId);
            // The sign-out above is not awaited before this request starts.
            AccountManagerFuture<Bundle> future = getSsoClientManager().authorizeAsAnotherAccount(mActivity, accountId, mAuthorizeScope,
                mRedirectUri, mServiceEntity, mExtraQueries, callback, /*handler*/null);
            if (future == null) {
                return;
            }
            mFuture = future;
        } catch(InvalidInstanceException e){
            CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
            if (!updateInstance()) {
                exceptionCallback.callbackCall(e);
                return;
            }
            // The retry repeats the sign-out as well as the request.
            authorizeWithAnotherUser(accountId, callback, exceptionCallback);
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            exceptionCallback.callbackCall(e);
        }
    }

    /**
     * OAuth認証で利用しているSSO種別を返却します。
     *
     * @return 現在OAuth認証で動作しているSSO種別
     * {@link SsoType}
     */
    public SsoType getSsoType() {
        // Before a manager exists, WEB_BROWSER is returned, the same type that code 0 selects.
        if (mSsoClientManager != null ) {
            return getSsoClientManager().getSsoType();
        }
        return SsoType.WEB_BROWSER;
    }

    /**
     * 指定されたSSO内で利用するパーミッションを返却します。
     *
     * @param context Context 
     * @return 内部で利用するパーミッション
     * {@link Set}
     */
    public Set<String> getRequiredRuntimePermissions(final Context context) {
        // Always asks for the permissions of type code 1 (SSO_SERVICE then WEB_BROWSER), whatever
        // code initialize received, with the final argument false.
        return SsoClientManager.getRequiredRuntimePermissions(context, getUseSsoSpec(1), false);
    }

    /**
     * Bundleに必要な値が格納されているかを判定します。
     *
     * @param result 判定するBundle
     * @return 必要な値が含まれている場合 true
     */
    public static boolean verifyResponseBundle(final Bundle result) {
        // A response passes only if it holds a non-null string under "pl1"; an empty string still
        // passes.
        if (result == null || result.getString("pl1", null) == null) {
            return false;
        }
        return true;
    }

    public final void setEnv() {
        boolean ret = true;
        if (mSsoClientManager != null) {
             // Applies mNpName to the manager and logs a false result. With no manager, nothing
             // happens.
             ret = getSsoClientManager().setEnv(mNpName);
             if (!ret) {
                 CompanionUtilLogUtil.e(TAG, "setEnv is failed:" + mNpName);
             }
        }
    }

    public final void checkPermissions() {
        // When a manager exists the method returns at once, so the test below runs only while the
        // manager is null.
        if (mSsoClientManager != null) {
            return;
        }
        if (mInitialize != null) {
            Context context = mInitialize.context;
            if (context != null) {
                // A true result for the type-code-1 permission set raises SecurityException, which
                // the request methods pass to their exception callback.
                if (CompanionUtilRuntimePermissionUtils.checkSelfPermissions(context, getRequiredRuntimePermissions(context))) {
                    throw new SecurityException("Need permissions");
                }
            }
        }
    }

    public final void setExtraQueries(final Context context) {
        // Starts from the bundle returned by CompanionUtilStoreInitialInfo. The authorize step
        // adds to it, while the privacy step puts custom params into the store instead of this
        // bundle.
        mExtraQueries = CompanionUtilStoreInitialInfo.getInstance().getExtraQueries();
        // AuthorizeTokenパラメータ群
        setAuthorizeExtraQueries(context);
        setTokenExtraQueries(context);
        setDuidExtraQueries(context);
        setPlatformPrivacyWs1ExtraQueries(context);
    }

    public final void setAuthorizeExtraQueries(final Context context) {
        Bundle param = new Bundle();
        // The manager must exist here, which setup checks before calling. The first three keys are
        // added only for WEB_BROWSER; "noEVBlock" is set for every type.
        if (mSsoClientManager.getSsoType() == SsoType.WEB_BROWSER) {
            param.putString("ui", "pr");
            param.putString("service_logo", "ps");
            // The value is "app:" followed by the package name, for example "app:com.example.app".
            param.putString("smcid", "app:" + context.getPackageName());
        }
        param.putString("noEVBlock", "true");

        // 予めmExtraQueriesに設定されたものが存在する場合は追加しておく
        Bundle authorizeBundle = mExtraQueries.getBundle("3OC");
        // Entries already under "3OC" are copied over the defaults, so a preset value for the same
        // key, such as "noEVBlock", wins.
        if (authorizeBundle != null) {
            param.putAll(authorizeBundle);
        }
        // The merged bundle replaces whatever was stored under "3OC".
        mExtraQueries.putBundle("3OC", param);
    }

    public final void setPlatformPrivacyWs1ExtraQueries(final Context context) {
        // Builds a new custom-params object that holds only this EXTRA_QUERIES bundle and passes
        // it to the shared store; mExtraQueries is not changed and the context is not used.
        final CompanionUtilAuthorizationCustomParams params = new CompanionUtilAuthorizationCustomParams();
        Bundle param = new Bundle();
        param.putString("PlatformPrivacyWs1", "minimal");
        params.setParam(CompanionUtilAuthorizationCustomParams.PARAM_KEY.EXTRA_QUERIES,
            param);
        CompanionUtilStoreInitialInfo.getInstance().setCustomParams(params);
    }

    public final void setDuidExtraQueries(final Context context) {
    }

    public final void setTokenExtraQueries(final Context context) {
    }
}
