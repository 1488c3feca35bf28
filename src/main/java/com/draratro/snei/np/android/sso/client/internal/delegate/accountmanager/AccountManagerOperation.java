package com.draratro.snei.np.android.sso.client.internal.delegate.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.ApiException;
import com.draratro.snei.np.android.sso.client.internal.async.CallbackOperation;
import com.draratro.snei.np.android.sso.client.internal.delegate.BaseSsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegateSpec;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateHolder;
import com.draratro.snei.np.android.sso.client.internal.util.ExceptionBundles;

import java.io.IOException;
import java.util.List;

/**
 * The delegate that signs in through the account network's account-manager app, with
 * {@link AccountManager}: the app's authenticator gives the tokens and codes.
 */
public class AccountManagerOperation extends BaseSsoDelegate {

    public static final String ACCOUNT_TYPE = "com.draratro.snei.np.android.account";

    public AccountManagerOperation(Context context, List<SsoDelegateSpec> specs, int index, DelegateCallback callback) {
        super(context, specs, index, callback);
    }

    @Override
    public SsoType getSsoType() {
        return SsoType.ACCOUNT_MANAGER;
    }

    @Override
    public AccountManagerFuture<Bundle> login(Activity activity, String clientId, String clientSecret, String scope,
            String redirectUri, String serviceEntity, Bundle options, AccountManagerCallback<Bundle> callback,
            Handler handler) throws InvalidInstanceException {
        return requestToken(true, activity, clientId, clientSecret, scope, redirectUri, serviceEntity, options, callback, handler, scope);
    }

    @Override
    public AccountManagerFuture<Bundle> loginInteractive(boolean force, Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
        return requestToken(force, activity, clientId, clientSecret, scope, redirectUri, serviceEntity, options, callback, handler, scope);
    }

    /**
     * The authenticator gives an authorization code for the token type "code:" + scope.
     */
    @Override
    public AccountManagerFuture<Bundle> authorize(Activity activity, String clientId, String scope, String redirectUri,
            String serviceEntity, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler,
            boolean prompt) throws InvalidInstanceException {
        return requestToken(prompt, activity, clientId, null, scope, redirectUri, serviceEntity, options, callback, handler,
                "code:" + scope);
    }

    @Override
    public AccountManagerFuture<Boolean> verifyAccount(Activity activity, String clientId, String redirectUri,
            AccountManagerCallback<Boolean> callback, Handler handler) throws InvalidInstanceException {
        checkNotInvalidated();
        return submit(new CallbackOperation<Boolean>(callback, resolveHandler(handler)) {
            @Override
            public void checkState(DelegateStateHolder state) {
                checkUsable(state);
            }

            @Override
            public Boolean execute(DelegateStateHolder state) {
                return getAccountName() != null;
            }

            @Override
            public Boolean complete(DelegateStateHolder state, Boolean result) {
                setAccountName(null);
                getTokenStore().clear();
                state.setState(DelegateStateId.SignedOut, null);
                return result;
            }

            @Override
            public Boolean recover(DelegateStateHolder state, Exception e) throws Exception {
                throw e;
            }
        });
    }

    public AccountManagerFuture<Bundle> requestToken(final boolean newAccount, final Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler, final String tokenType) throws InvalidInstanceException {
        checkNotInvalidated();
        final Bundle request = new Bundle();
        if (options != null) {
            request.putAll(options);
        }
        request.putString("lFo", clientId);
        request.putString("uRs", clientSecret);
        request.putString("RLN", scope);
        request.putString("nzD", redirectUri);
        request.putString("QVd", serviceEntity);
        request.putString("Pdw", getSessionId());
        request.putString("DRm", resolveAccount(options));
        final boolean signIn = !tokenType.startsWith("code:");
        return submit(new CallbackOperation<Bundle>(callback, resolveHandler(handler)) {
            @Override
            public void checkState(DelegateStateHolder state) {
                checkUsable(state);
            }

            @Override
            public Bundle execute(DelegateStateHolder state)
                    throws OperationCanceledException, IOException, AuthenticatorException {
                AccountManager manager = AccountManager.get(getContext());
                Account[] accounts = manager.getAccountsByType(ACCOUNT_TYPE);
                if (newAccount || accounts.length == 0) {
                    Bundle added = manager.addAccount(ACCOUNT_TYPE, tokenType, null, request, activity, null, null).getResult();
                    check(added);
                    accounts = manager.getAccountsByType(ACCOUNT_TYPE);
                    if (accounts.length == 0) {
                        throw new AuthenticatorException("no account");
                    }
                }
                Bundle result = manager.getAuthToken(accounts[0], tokenType, request, activity, null, null).getResult();
                if (result == null || !result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    check(result);
                }
                result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
                return result;
            }

            public void check(Bundle result) throws OperationCanceledException, IOException, AuthenticatorException {
                try {
                    checkResult(result);
                } catch (ApiException e) {
                    throw new AuthenticatorException(e);
                }
            }

            @Override
            public Bundle complete(DelegateStateHolder state, Bundle result) {
                if (signIn) {
                    setAccountName(result.getString("pl1"));
                    state.setState(DelegateStateId.SignedIn, null);
                }
                return result;
            }

            @Override
            public Bundle recover(DelegateStateHolder state, Exception e) {
                return ExceptionBundles.toBundle(e);
            }
        });
    }

    public static void checkUsable(DelegateStateHolder state) throws IllegalStateException {
        switch (state.getState()) {
            case Invalidated: // fall through
            case Disposed:
                throw new IllegalStateException(state.getState().name());
            default:
                return;
        }
    }
}
