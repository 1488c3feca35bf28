/*
 * Runs authorization, sign-in and sign-out against an SSO service that is reached through one
 * explicit service intent, and returns each result as an AccountManagerFuture. Each public
 * operation wraps its work in an anonymous AccountOperation with prepare, execute, complete and
 * recover hooks, and hands it to submit. prepare rejects Invalidated or Disposed state and bad
 * arguments. execute calls the service step by step, tracking each step through the analytics
 * context. complete and recover turn the outcome into a bundle and move the shared
 * DelegateStateHolder between SignedIn and SignedOut. The account name and the refresh token
 * store, both held by the base delegate, are shared by every operation. The constructor registers
 * a broadcast receiver whose events submit a further operation that drops the signed-in state when
 * the service's current account no longer matches; dispose unregisters that receiver.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.service;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.ApiException;
import com.draratro.snei.np.android.sso.client.internal.attributes.AttributeRegistry;
import com.draratro.snei.np.android.sso.client.internal.delegate.BaseSsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegateSpec;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateHolder;
import com.draratro.snei.np.android.sso.client.internal.flow.controller.FlowController;
import com.draratro.snei.np.android.sso.client.internal.util.ExceptionBundles;
import com.draratro.snei.np.android.sso.client.internal.util.InvalidationTracker;
import com.draratro.snei.np.android.sso.client.internal.util.options.DelegateOptions;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthClientInfo;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.telemetry.analytics.AaContextBase;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.IOException;
import java.util.List;

/**
 * Delegate for SsoType.SSO_SERVICE. It binds to the service component named by its spec's package
 * and the class name from AttributeRegistry.
 */
public class SsoServiceDelegate extends BaseSsoDelegate {
    /**
     * Registered in the constructor with a permission string, so only broadcasters holding that
     * permission reach it. Each broadcast is forwarded to handleAccountBroadcast, and dispose
     * unregisters the receiver.
     */
    public final BroadcastReceiver accountReceiver;
    /**
     * Built once per delegate and passed to every AccountOperation this class submits. Tracking is
     * on unless the options disable it.
     */
    public final FlowController accountHelper;

    /**
     * Explicit intent (action plus component) shared by every operation; getServiceIntent returns
     * this same instance rather than a copy.
     */
    public final Intent serviceIntent;

    public SsoServiceDelegate(final Context context, final List<SsoDelegateSpec> chain, final int position,
                              final DelegateCallback cb, DelegateOptions options) {
        super(context, chain, position, cb);

        // The action and the service class name come from the registered attribute, while the
        // package comes from this delegate's spec, so both must describe the same installed
        // service.
        final SsoClientAttribute attr = AttributeRegistry.getAttribute();
        serviceIntent = new Intent(attr.getServiceActionName());
        serviceIntent.setComponent(new ComponentName(this.getSpec().getSsoSpec().getPackageName(), attr.getServiceClassName()));

        // onReceive does no service work itself; it submits an operation through
        // handleAccountBroadcast, so the binding and service calls happen inside the operation
        // machinery.
        accountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleAccountBroadcast(context, intent);
            }
        };
        // These three actions must stay in step with the action check inside
        // handleAccountBroadcast's execute. An action added here but not there is received and
        // then ignored.
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED");
        filters.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
        filters.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED");
        // The null scheduler means onReceive is delivered on the main thread. The permission
        // argument restricts which senders can deliver these actions.
        getContext().registerReceiver(accountReceiver, filters,
            "com.draratro.snei.np.android.sso.service.permission.ACCOUNT_BROADCAST", null);

        // The option is a "disabled" flag, so it is negated to get the create argument:
        // trackingDisabled true gives false.
        accountHelper = FlowController.create(getContext(), !options.trackingDisabled);
    }

    public Intent getServiceIntent() {
        return serviceIntent;
    }

    @Override
    public SsoType getSsoType() {
        return SsoType.SSO_SERVICE;
    }

    @Override
    public boolean changeAccount(String userName) {
        return super.changeAccount(userName);
    }

    @Override
    public String getSessionId() {
        return super.getSessionId();
    }

    // === Sign in/out === //

    @Override
    public AccountManagerFuture<Bundle> authorize(
        final Activity activity, final String clientId, final String clientSecret, final String redirectUri,
        final String authCode, final Bundle loginOptions, AccountManagerCallback<Bundle> callback, Handler h,
        final boolean reset)
        throws InvalidInstanceException, UnsupportedOperationException
    {
        // Throws InvalidInstanceException synchronously, before anything is submitted, so an
        // invalidated delegate fails at the call rather than through the future.
        this.checkNotInvalidated();

        // Captured by the operation so that prepare can run isValidForAuthorize on it before
        // execute touches the service.
        final OAuthClientInfo info = new OAuthClientInfo(clientId, null, redirectUri, clientSecret);

        // The callback is delivered through the handler that resolveHandler derives from h. The
        // returned future yields whatever complete or recover produce.
        return submit(new AccountOperation(getContext(), this.getServiceIntent(), callback, this.resolveHandler(h),
            this.accountHelper) {
            @Override
            public Object complete(DelegateStateHolder s, Object result) {
                // Unlike the login operations, a successful authorization does not change the
                // delegate state; it only converts the bundle.
                return toResult(s, (Bundle) result);
            }

            @Override
            public Object recover(DelegateStateHolder s, Exception e) throws Exception {
                return toErrorResult(s, e);
            }

            // Asks for an auth code using the SSO cookie. If the service answers with an
            // ApiException that carries an "intent" extra and an activity was supplied, it runs
            // interactive sign-in with that intent and asks again. Any other ApiException becomes
            // an error bundle through createErrorBundle.
            public Bundle runAuthorize(DelegateStateHolder s) throws OperationCanceledException, IOException, AuthenticatorException, NpamException {
                try {
                    AaContextBase aaContext = getAaContext();
                    String sessionId = SsoServiceDelegate.this.getSessionId();

                    // Fixed entries are written before loginOptions is merged, so caller options
                    // can override "Z3v", "Pdw", "QVd" and "DRm". The clientId, redirectUri and
                    // clientSecret entries are written after the merge, so loginOptions cannot
                    // override them.
                    Bundle payLoad = new Bundle();
                    payLoad.putInt("Z3v", 2);
                    payLoad.putString("Pdw", sessionId);
                    payLoad.putString("QVd", authCode);
                    payLoad.putString("DRm", SsoServiceDelegate.this.resolveAccount(loginOptions));
                    if (loginOptions != null) {
                        payLoad.putAll(loginOptions);
                    }
                    payLoad.putString("lFo", clientId);
                    payLoad.putString("nzD", redirectUri);
                    payLoad.putString("RLN", clientSecret);
                    // "zqq" is set only when reset is requested. The retry after sign-in always
                    // writes false, whatever reset was.
                    if (reset) {
                        payLoad.putBoolean("zqq", true);
                    }

                    Bundle result;
                    Intent error = null;
                    {
                        // Each service call is bracketed by entering a flow,
                        // trackCurrentFlowStarted, and leaveCurrentFlow with the raw result.
                        // leaveCurrentFlow runs before checkResult, so failed responses are
                        // tracked too. If the call itself throws, leaveCurrentFlow is skipped.
                        aaContext.enterRetrievingAuthCodeBySsoCookieFlow();
                        aaContext.trackCurrentFlowStarted();
                        result = getService().getAuthCode(payLoad);
                        aaContext.leaveCurrentFlow(result);

                        // Recoverable only when the error carries an intent and there is an
                        // activity to show it. Setting result to null is the signal that moves the
                        // work into the sign-in block below.
                        try {
                            checkResult(result);
                        } catch (ApiException e) {
                            error = e.getExtras().getParcelable("intent");
                            if (error == null || activity == null) { throw e; }
                            result = null;
                        }
                    }

                    // Sign-in consumes the intent taken from the first failure. Each of the three
                    // calls in this block is checked, and any failure goes straight to the outer
                    // catch.
                    if (result == null) {
                        aaContext.enterSignInFlow();
                        aaContext.trackCurrentFlowStarted();
                        result = getService().signIn(activity, error);
                        aaContext.leaveCurrentFlow(result);
                        checkResult(result);

                        aaContext.enterRetrievingAuthCodeBySsoCookieFlow();
                        payLoad.putBoolean("zqq", false);

                        aaContext.trackCurrentFlowStarted();
                        result = getService().getAuthCode(payLoad);
                        aaContext.leaveCurrentFlow(result);
                        checkResult(result);
                    }

                    // The code is also copied under "authtoken", the key AccountManager uses for
                    // KEY_AUTHTOKEN, so AccountManager-style callers can read it there.
                    if (result.containsKey("3Rc")) {
                        result.putString("authtoken", result.getString("3Rc"));
                    }
                    return result;
                } catch (ApiException e) {
                    NpLog.d("SsoSvc", "authorize.onExecute", e);
                    return createErrorBundle(e, activity);
                }
            }

            @Override
            public void prepare(DelegateStateHolder s) throws IllegalStateException, NpamException {
                // The invalidation tracker is refreshed before the state is read, so the check
                // sees current invalidation. Invalidated or Disposed gives IllegalStateException.
                // An invalid client info or an empty authCode gives the unchecked
                // IllegalArgumentException.
                InvalidationTracker.getInstance().refresh();
                switch (s.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException();
                }
                if (!info.isValidForAuthorize()) {
                    throw new IllegalArgumentException();
                }
                if (TextUtils.isEmpty(authCode)) {
                    throw new IllegalArgumentException();
                }
            }

            public Bundle toResult(DelegateStateHolder s, Bundle result) {
                return ExceptionBundles.fromResult(result);
            }

            public Bundle toErrorResult(DelegateStateHolder s, Exception e) throws Exception {
                return ExceptionBundles.fromException(e);
            }

            @Override
            public Object execute(DelegateStateHolder s) throws OperationCanceledException, IOException, AuthenticatorException, NpamException {
                return runAuthorize(s);
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> loginInteractive(
        boolean forceInteractive, final Activity activity, final String clientId, final String redirectUri,
        final String scope, final String grantType, final String tag, final Bundle loginOptions,
        AccountManagerCallback<Bundle> callback, Handler h)
        throws InvalidInstanceException
    {
        this.checkNotInvalidated();

        // Validated in prepare with isValid, not the authorize-specific check.
        final OAuthClientInfo info = new OAuthClientInfo(clientId, redirectUri, grantType, scope);

        return submit(new AccountOperation(getContext(), this.getServiceIntent(), callback, this.resolveHandler(h),
            this.accountHelper) {
            @Override
            public Object complete(DelegateStateHolder s, Object result) {
                return toSignedInResult(s, (Bundle) result);
            }

            @Override
            public Object recover(DelegateStateHolder s, Exception e) throws Exception {
                return toErrorResult(s, e);
            }

            // Three tiers are tried in order: a stored refresh token (skipped when
            // forceInteractive), the SSO cookie, and then interactive sign-in. A tier runs only
            // while result is still null. Whichever tier succeeds, its bundle sets the account
            // name and stores the returned refresh token.
            public Bundle runLoginInteractive(DelegateStateHolder s) throws OperationCanceledException, IOException,
                AuthenticatorException, NpamException
            {
                try {
                    AaContextBase aaContext = getAaContext();
                    String sessionId = SsoServiceDelegate.this.getSessionId();

                    Bundle result;
                    // Built the same way as the authorize payload: caller options are merged after
                    // the fixed entries, and the client fields written afterwards win over them.
                    Bundle options = new Bundle();
                    options.putInt("Z3v", 2);
                    options.putString("Pdw", sessionId);
                    options.putString("QVd", tag);
                    options.putString("DRm", SsoServiceDelegate.this.resolveAccount(loginOptions));
                    if (loginOptions != null) {
                        options.putAll(loginOptions);
                    }
                    options.putString("lFo", clientId);
                    options.putString("uRs", redirectUri);
                    options.putString("nzD", grantType);
                    options.putString("RLN", scope);

                    Intent error = null;
                    result = null;

                    // Try the stored refresh token
                    if (!forceInteractive) {
                        // A failure to read the current account is not a fallback case.
                        // checkResult throws, and the outer catch returns an error bundle without
                        // trying the cookie.
                        final Bundle accountInfo = getService().getCurrentAccount();
                        checkResult(accountInfo);

                        // The account id is read from "authtoken" of the current account. The
                        // lookup key is the tuple (sessionId, accountId, clientId, scope, tag). A
                        // null or empty token skips straight to the cookie tier.
                        String accountId = accountInfo.getString("authtoken");
                        String refreshToken = SsoServiceDelegate.this.getTokenStore().load(
                            sessionId, accountId, clientId, scope, tag);

                        if (!TextUtils.isEmpty(refreshToken)) {
                            aaContext.enterRetrievingAccessTokenByRefreshTokenFlow();
                            options.putString("adh", refreshToken);
                            options.putString("pl1", accountId);
                            aaContext.trackCurrentFlowStarted();
                            result = getService().getAccessTokenByRefreshToken(options);
                            aaContext.leaveCurrentFlow(result);

                            // A refresh failure that carries an intent falls through to the cookie
                            // tier, even without an activity. A failure without an intent aborts
                            // through the outer catch.
                            try {
                                checkResult(result);
                            } catch (ApiException e) {
                                error = e.getExtras().getParcelable("intent");
                                if (error == null) { throw e; }
                                result = null;
                            }
                        }
                    }

                    // Try the SSO cookie
                    if (result == null) {
                        aaContext.enterRetrievingAccessTokenBySsoCookieFlow();
                        aaContext.trackCurrentFlowStarted();
                        result = getService().getAccessTokenBySsoCookie(options);
                        aaContext.leaveCurrentFlow(result);

                        // The cookie tier reassigns error, so interactive sign-in uses the intent
                        // from this failure, not from the refresh tier.
                        try {
                            checkResult(result);
                        } catch (ApiException e) {
                            error = e.getExtras().getParcelable("intent");
                            if (error == null || activity == null) { throw e; }
                            result = null;
                        }
                    }

                    // Interactive Login
                    if (result == null) {
                        aaContext.enterSignInFlow();
                        aaContext.trackCurrentFlowStarted();

                        result = getService().signIn(activity, error);
                        aaContext.leaveCurrentFlow(result);
                        checkResult(result);

                        if (result.containsKey("3Rc")) {
                            aaContext.enterRetrievingAccessTokenByAuthCodeFlow();
                            options.putString("3Rc", result.getString("3Rc"));
                            aaContext.trackCurrentFlowStarted();
                            result = getService().getAccessTokenByAuthCode(options);
                            aaContext.leaveCurrentFlow(result);
                            checkResult(result);
                        }
                    }

                    // The saved key uses the same sessionId, clientId, scope and tag as the load
                    // above, with the account from "pl1". Example: session S, account A, client C,
                    // scope X, tag T is saved under (S, A, C, X, T), and a later non-forced call
                    // for account A finds it.
                    String accountId = result.getString("pl1");
                    SsoServiceDelegate.this.setAccountName(accountId);
                    String refreshToken = result.getString("adh");
                    SsoServiceDelegate.this.getTokenStore().save(sessionId, accountId, clientId, scope, tag, refreshToken);

                    return result;
                } catch (ApiException e) {
                    NpLog.d("SsoSvc", "signIn.onExecute", e);
                    return createErrorBundle(e, activity);
                }
            }

            @Override
            public void prepare(DelegateStateHolder s) throws IllegalStateException, NpamException {
                InvalidationTracker.getInstance().refresh();
                switch (s.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException();
                }
                if (!info.isValid()) {
                    throw new IllegalArgumentException();
                }
                if (TextUtils.isEmpty(tag)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            public Object execute(DelegateStateHolder s) throws OperationCanceledException, IOException, AuthenticatorException, NpamException {
                return runLoginInteractive(s);
            }

            // The state becomes SignedIn, carrying the result bundle, only when "booleanResult" is
            // true. Otherwise the state is left unchanged, but the bundle is still converted and
            // returned.
            public Bundle toSignedInResult(DelegateStateHolder s, Bundle result) {
                if (result.getBoolean("booleanResult")) {
                    s.setState(DelegateStateId.SignedIn, result);
                }
                return ExceptionBundles.fromResult(result);
            }

            public Bundle toErrorResult(DelegateStateHolder s, Exception e) throws Exception {
                return ExceptionBundles.fromException(e);
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> login(
        final Activity activity, final String clientId, final String clientSecret, final String redirectUri,
        final String grantType, final String tag, final Bundle loginOptions, AccountManagerCallback<Bundle> callback,
        final Handler h)
        throws InvalidInstanceException
    {
        this.checkNotInvalidated();

        final OAuthClientInfo info = new OAuthClientInfo(clientId, clientSecret, grantType, redirectUri);

        return submit(new AccountOperation(this.getContext(), this.getServiceIntent(), callback, this.resolveHandler(h),
            this.accountHelper) {
            @Override
            public Object complete(DelegateStateHolder s, Object result) {
                return toSignedInResult(s, (Bundle) result);
            }

            @Override
            public Object recover(DelegateStateHolder s, Exception e) throws Exception {
                return toErrorResult(s, e);
            }

            // There is no silent success path. The SSO-token request is made first, but continuing
            // depends on its failure carrying an intent and an activity being present. The result
            // always comes from sign-in, optionally followed by the auth-code exchange.
            public Bundle runLogin(DelegateStateHolder s) throws OperationCanceledException, IOException,
                AuthenticatorException, NpamException {
                try {
                    AaContextBase aaContext = getAaContext();
                    String sessionId = SsoServiceDelegate.this.getSessionId();

                    Bundle result;

                    // Same layout as the other payloads, except that "zqq" is always true here and
                    // the fields after the merge take clientSecret, grantType and redirectUri.
                    Bundle options = new Bundle();
                    options.putInt("Z3v", 2);
                    options.putString("Pdw", sessionId);
                    options.putString("QVd", tag);
                    options.putString("DRm", SsoServiceDelegate.this.resolveAccount(loginOptions));
                    if (loginOptions != null) {
                        options.putAll(loginOptions);
                    }
                    options.putString("lFo", clientId);
                    options.putString("uRs", clientSecret);
                    options.putString("nzD", grantType);
                    options.putString("RLN", redirectUri);
                    options.putBoolean("zqq", true);

                    aaContext.enterRetrievingAccessTokenBySsoTokenFlow();
                    aaContext.trackCurrentFlowStarted();

                    Bundle bundle3 = getService().getAccessTokenBySsoToken(options);
                    aaContext.leaveCurrentFlow(bundle3);
                    // When checkResult passes, the SSO-token bundle is never returned; that path
                    // ends at the thrown NpamReasonCodeException.
                    try {
                        checkResult(bundle3);
                        // Only the sign-in path below may produce a result
                        throw new NpamReasonCodeException(-1895825153);
                    } catch (ApiException e) {
                        // Rethrowing here leaves this inner catch and reaches the outer
                        // ApiException catch, which returns an error bundle.
                        Intent error = e.getExtras().getParcelable("intent");
                        if (error == null || activity == null) { throw e; }

                        aaContext.enterSignInFlow();
                        aaContext.trackCurrentFlowStarted();
                        result = getService().signIn(activity, error);
                        aaContext.leaveCurrentFlow(result);
                        checkResult(result);

                        if (result.containsKey("3Rc")) {
                            aaContext.enterRetrievingAccessTokenByAuthCodeFlow();
                            options.putString("3Rc", result.getString("3Rc"));
                            aaContext.trackCurrentFlowStarted();
                            result = getService().getAccessTokenByAuthCode(options);
                            aaContext.leaveCurrentFlow(result);
                            checkResult(result);
                        }

                        // As in loginInteractive, the account name and refresh token come from
                        // whichever bundle finished last: the exchange result if "3Rc" was
                        // present, otherwise the sign-in result.
                        String accountId = result.getString("pl1");
                        SsoServiceDelegate.this.setAccountName(accountId);
                        String refreshToken = result.getString("adh");
                        SsoServiceDelegate.this.getTokenStore().save(sessionId, accountId, clientId, redirectUri, tag, refreshToken);
                        return result;
                    }
                } catch (ApiException e) {
                    NpLog.d("SsoSvc", "signInAsAnotherAccount.onExecute", e);
                    return createErrorBundle(e, activity);
                }
            }

            @Override
            public void prepare(DelegateStateHolder s) throws IllegalStateException, NpamException {
                InvalidationTracker.getInstance().refresh();
                switch (s.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException();
                }
                if (!info.isValid()) {
                    throw new IllegalArgumentException();
                }
                if (TextUtils.isEmpty(tag)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            public Object execute(DelegateStateHolder s) throws OperationCanceledException, IOException, AuthenticatorException, NpamException {
                return runLogin(s);
            }

            // Same rule as the interactive login: SignedIn is set only when "booleanResult" is
            // true.
            public Bundle toSignedInResult(DelegateStateHolder s, Bundle result) {
                if (result.getBoolean("booleanResult")) {
                    s.setState(DelegateStateId.SignedIn, result);
                }
                return ExceptionBundles.fromResult(result);
            }

            public Bundle toErrorResult(DelegateStateHolder s, Exception e) throws Exception {
                return ExceptionBundles.fromException(e);
            }
        });
    }

    /**
     * Despite its name, this operation signs the account out at the service. On success it clears
     * the local account name and token store and moves to SignedOut; the future yields true.
     */
    @Override
    public AccountManagerFuture<Boolean> verifyAccount(Activity activity, final String clientId, final String redirectUri,
                                                       AccountManagerCallback<Boolean> callback, Handler h)
        throws InvalidInstanceException
    {
        this.checkNotInvalidated();
        return submit(new AccountOperation(this.getContext(), this.getServiceIntent(), callback, this.resolveHandler(h),
            this.accountHelper) {
            // The service's signOut response is only tracked, never checked, so any returned
            // bundle counts as success. Only a thrown exception leads away from the true result.
            public Boolean runSignOut(DelegateStateHolder s) throws OperationCanceledException, IOException,
                AuthenticatorException, NpamException
            {
                AaContextBase aaContext = getAaContext();
                String sessionId = SsoServiceDelegate.this.getSessionId();
                Bundle logoutOptions = new Bundle();
                logoutOptions.putInt("Z3v", 2);
                logoutOptions.putString("Pdw", sessionId);
                logoutOptions.putString("lFo", clientId);
                logoutOptions.putString("nzD", redirectUri);
                // Uses getDefaultAccount, not resolveAccount, so no caller options affect which
                // account is named.
                logoutOptions.putString("DRm", SsoServiceDelegate.this.getDefaultAccount());
                aaContext.enterSignOutFlow();
                aaContext.trackCurrentFlowStarted();
                Bundle result = getService().signOut(logoutOptions);
                aaContext.leaveCurrentFlow(result);
                return true;
            }

            @Override
            public void prepare(DelegateStateHolder s) throws IllegalStateException, NpamException {
                InvalidationTracker.getInstance().refresh();
                switch (s.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException();
                }
                // Both clientId and redirectUri are required; either one empty fails with
                // IllegalArgumentException.
                if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUri)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            public Object execute(DelegateStateHolder s) throws OperationCanceledException, IOException, AuthenticatorException, NpamException {
                return runSignOut(s);
            }

            @Override
            public Object complete(DelegateStateHolder s, Object result) {
                return finishSignOut(s, (Boolean) result);
            }

            @Override
            public Object recover(DelegateStateHolder s, Exception e) throws Exception {
                return this.failSignOut(s, e);
            }

            // Local state is dropped after the service call returned. SignedOut carries no data
            // bundle, unlike the broadcast-driven sign-out.
            public Boolean finishSignOut(DelegateStateHolder s, Boolean result) {
                SsoServiceDelegate.this.setAccountName(null);
                SsoServiceDelegate.this.getTokenStore().clear();

                s.setState(DelegateStateId.SignedOut, null);
                return result;
            }

            // If the operation never started, nothing local changes and the result is false. Once
            // started, local state is cleared even though the service call failed. An
            // NpamException then gives false, and any other exception is rethrown after the
            // clearing.
            public Boolean failSignOut(DelegateStateHolder s, Exception e) throws Exception {
                if (!this.isStarted()) {
                    return false;
                }
                SsoServiceDelegate.this.setAccountName(null);
                SsoServiceDelegate.this.getTokenStore().clear();

                s.setState(DelegateStateId.SignedOut, null);
                if (e instanceof NpamException) {
                    return false;
                }
                throw e;
            }
        });
    }

    /**
     * Runs with no callback, so nobody consumes the future. The outcome matters only through
     * finishBroadcast's state change.
     */
    public final void handleAccountBroadcast(Context contexts, Intent intent) {
        submit(new AccountOperation(this.getContext(), this.getServiceIntent(), null, this.resolveHandler((Handler)null),
            this.accountHelper) {
            @Override
            public Object execute(final DelegateStateHolder s) throws OperationCanceledException, IOException,
                AuthenticatorException, NpamException
            {
                // Starts as false, so any state other than SignedIn, an unknown action, or a
                // service error all mean "keep current state".
                boolean check = false;
                if (DelegateStateId.SignedIn.equals(s.getState())) {
                    String action = intent.getAction();
                    if ("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED".equals(action)
                        || "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED".equals(action)
                        || "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED".equals(action))
                    {
                        try {
                            Bundle getAuthToken = getService().getCurrentAccount();
                            this.checkResult(getAuthToken);
                            String sessionAccount = getAuthToken.getString("authtoken");
                            // The session is dropped when the service reports no account, or one
                            // that differs from the stored name. Example: stored "A" and reported
                            // "B" gives true; reported "A" gives false; a stored null with a
                            // non-empty report gives true.
                            check = TextUtils.isEmpty(sessionAccount)
                                || !sessionAccount.equals(SsoServiceDelegate.this.getAccountName());
                        } catch (NpamReasonCodeException e) {
                            // Treated as no account change.
                        } catch (ApiException e) {
                            // Treated as no account change.
                        }
                    }
                }
                return check;
            }

            @Override
            public void prepare(DelegateStateHolder s) throws IllegalStateException {
                switch (s.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException();
                }
            }

            @Override
            public Object complete(final DelegateStateHolder s, Object result) {
                return finishBroadcast(s, (Boolean) result);
            }

            @Override
            public Object recover(final DelegateStateHolder s, final Exception e) throws Exception {
                return rethrowBroadcastError(s, e);
            }

            /** @return True if the signed-in state was dropped */
            public Boolean finishBroadcast(final DelegateStateHolder s, Boolean result) {
                if (result) {
                    String oldSessionAccount = SsoServiceDelegate.this.getAccountName();
                    SsoServiceDelegate.this.setAccountName(null);
                    SsoServiceDelegate.this.getTokenStore().clear();

                    Bundle data = new Bundle();
                    data.putBoolean("qOm", true);
                    Bundle extra = new Bundle();
                    extra.putString("pl1", oldSessionAccount);
                    data.putBundle("D7o", extra);
                    s.setState(DelegateStateId.SignedOut, data);
                }
                return result;
            }

            // Errors are passed on unchanged, with no state change.
            public Boolean rethrowBroadcastError(final DelegateStateHolder s, final Exception e) throws Exception {
                throw e;
            }
        });
    }

    @Override
    public void dispose() {
        // Unregistering only while the state is not Disposed keeps the receiver from being
        // unregistered again after the delegate already reached that state.
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        if (!DelegateStateId.Disposed.equals(getState())) {
            getContext().unregisterReceiver(accountReceiver);
        }
        super.dispose();
    }

}
