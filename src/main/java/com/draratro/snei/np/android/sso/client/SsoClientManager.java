package com.draratro.snei.np.android.sso.client;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegateFactory;

import java.util.List;
import java.util.Set;

/**
 * The SSO client: sign-in, authorization and sign-out through the first usable type of a
 * priority list. Each call is handed to the delegate of that type; results arrive through the
 * future and, if given, the callback on the handler.
 */
public final class SsoClientManager implements DelegateCallback {

    /**
     * Events that the listener is told of outside a call.
     */
    public enum SsoEventType {
        /** The manager can no longer be used; get a new one. */
        INSTANCE_INVALIDATED,
        /** The account was signed out outside this app; the bundle holds "pl1", the old account. */
        ACCOUNT_SIGNED_OUT,
    }

    public final OnExternalSsoEventListener listener;
    public final Handler handler;
    public SsoDelegate delegate;

    private SsoClientManager(OnExternalSsoEventListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    /**
     * Creates a manager for the first type of the list that this device offers.
     */
    public static SsoClientManager get(Context context, List<SsoSpec> ssoSpecs, OnExternalSsoEventListener listener, Handler handler)
            throws InsufficientRuntimePermissionException, InvalidSsoTypeException, InsufficientApkCapabilityException {
        SsoClientManager manager = new SsoClientManager(listener, handler);
        manager.delegate = new SsoDelegateFactory().createDelegate(context, manager, ssoSpecs);
        return manager;
    }

    /**
     * The runtime permissions that {@link #get} needs for this list: for the first usable type,
     * or with freeWalking for every type of the list.
     */
    public static Set<String> getRequiredRuntimePermissions(Context context, List<SsoSpec> ssoSpecs, boolean freeWalking) {
        return SsoDelegateFactory.collectPermissions(context, ssoSpecs, freeWalking);
    }

    /**
     * Signs in; a stored refresh token is used unless force is true.
     */
    public AccountManagerFuture<Bundle> signIn(boolean force, Activity activity, String clientId, String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle extras, AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
        return delegate.loginInteractive(force, activity, clientId, clientSecret, scope, redirectUri, serviceEntity, extras, callback, handler);
    }

    public AccountManagerFuture<Bundle> signInAsAnotherAccount(Activity activity, String clientId, String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle extras, AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
        return delegate.login(activity, clientId, clientSecret, scope, redirectUri, serviceEntity, extras, callback, handler);
    }

    /**
     * Gets an authorization code (under "authtoken").
     */
    public AccountManagerFuture<Bundle> authorize(Activity activity, String clientId, String scope, String redirectUri, String serviceEntity, Bundle extras, AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
        return delegate.authorize(activity, clientId, scope, redirectUri, serviceEntity, extras, callback, handler, false);
    }

    public AccountManagerFuture<Bundle> authorizeAsAnotherAccount(Activity activity, String clientId, String scope, String redirectUri, String serviceEntity, Bundle extras, AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
        return delegate.authorize(activity, clientId, scope, redirectUri, serviceEntity, extras, callback, handler, true);
    }

    public AccountManagerFuture<Boolean> signOut(Activity activity, String clientId, String redirectUri, AccountManagerCallback<Boolean> callback, Handler handler) throws InvalidInstanceException {
        return delegate.verifyAccount(activity, clientId, redirectUri, callback, handler);
    }

    public SsoType getSsoType() {
        return delegate.getSsoType();
    }

    /**
     * Selects the account network by name. A change signs the old session out.
     */
    public boolean setEnv(String npName) {
        return delegate.changeAccount(npName);
    }

    public void dispose() {
        delegate.dispose();
    }

    @Override
    public void onStateChanged(DelegateStateId previous, DelegateStateId current, Bundle data) {
        final SsoEventType type;
        final Bundle extras;
        if (current == DelegateStateId.Invalidated) {
            type = SsoEventType.INSTANCE_INVALIDATED;
            extras = new Bundle();
        } else if (current == DelegateStateId.SignedOut && data != null && data.getBoolean("qOm")) {
            type = SsoEventType.ACCOUNT_SIGNED_OUT;
            extras = data.getBundle("D7o");
        } else {
            return;
        }
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onExternalSsoEvent(type, extras);
            }
        });
    }
}
