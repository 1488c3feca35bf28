/*
 * Holds the shared machinery behind an SsoDelegate: the chosen spec, a session store for its SSO
 * type, a device id used as the default account, a state holder that starts at SignedOut, and one
 * OperationRunner that queues operations against that state. A SessionWatcher reports expiry,
 * which clears the store, marks the delegate Invalidated and disposes it. Operations such as the
 * one changeAccount builds go through submit, and dispose cancels everything still queued.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.internal.async.AccountFuture;
import com.draratro.snei.np.android.sso.client.internal.async.Operation;
import com.draratro.snei.np.android.sso.client.internal.async.OperationRunner;
import com.draratro.snei.np.android.sso.client.internal.crypto.SsoSessionStore;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateHolder;
import com.draratro.snei.np.android.sso.client.internal.util.SessionInfo;
import com.draratro.snei.np.android.sso.share.duid.DuidGeneratorFactory;

import java.io.IOException;
import java.util.List;

public abstract class BaseSsoDelegate implements SsoDelegate {

    public final SsoDelegateSpec spec;
    public final SsoSessionStore tokenStore;
    public final DelegateStateHolder delegateState;
    public final SessionWatcher sessionWatcher;
    public final Handler handler;
    public final OperationRunner operationRunner;
    public final String duid;
    public final Context context;
    public String accountName = null;

    public BaseSsoDelegate(Context ctx, List<SsoDelegateSpec> ssoSpecs, int specIndex, DelegateCallback callback) {
        assert ctx != null;
        // Only the application context is kept, though the session store and watcher receive ctx
        // as passed.
        context = ctx.getApplicationContext();
        spec = ssoSpecs.get(specIndex);
        // Handler on the main looper, returned by resolveHandler when the caller supplies none.
        handler = new Handler(context.getMainLooper());
        tokenStore = new SsoSessionStore(ctx, spec.getSsoType());
        duid = DuidGeneratorFactory.newInstance(getContext()).generateDuidString();
        delegateState = new DelegateStateHolder(DelegateStateId.SignedOut, callback);
        // Shares delegateState, so every operation's checkState, complete and recover read and
        // change this delegate's state.
        operationRunner = new OperationRunner(delegateState);
        SessionWatcher.Listener watcherCallback = new SessionWatcher.Listener() {
            @Override
            public boolean isSessionValid() {
                return !isInstanceUnusable();
            }

            @Override
            public void onSessionExpired() {
                // The store is cleared before the state changes. dispose then moves Invalidated on
                // to Disposed, stops the watcher and cancels queued operations.
                getTokenStore().clear();
                getDelegateState().setState(DelegateStateId.Invalidated, null);
                dispose();
            }
        };
        sessionWatcher = new SessionWatcher(ctx, ssoSpecs, specIndex, watcherCallback);
        // Started only after all fields are assigned, so a listener callback finds the store,
        // state and watcher set.
        sessionWatcher.start();
    }

    public Context getContext() {
        return context;
    }

    public SsoDelegateSpec getSpec() {
        return spec;
    }

    public DependentActivityMap getActivityMap() {
        return spec.getActivityMap();
    }

    public DelegateStateHolder getDelegateState() {
        return delegateState;
    }

    public Handler resolveHandler(Handler callbackHandler) {
        if (callbackHandler == null) {
            return handler;
        }
        return callbackHandler;
    }

    public SsoSessionStore getTokenStore() {
        return tokenStore;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public DelegateStateId getState() {
        return delegateState.getState();
    }

    /**
     * Invalidated and Disposed both count as unusable; SignedOut and SignedIn do not.
     */
    public final boolean isInstanceUnusable() {
        switch (delegateState.getState()) {
            case Disposed: // fall through
            case Invalidated:
                return true;
            default:
                return false;
        }
    }

    public void checkNotInvalidated() throws InvalidInstanceException {
        if (isInstanceUnusable()) {
            throw new InvalidInstanceException();
        }
    }

    public String getDefaultAccount() {
        return resolveAccount((Bundle) null);
    }

    /**
     * Bundle.getString with a default gives duid when "c0J" is absent or maps to null; a null
     * options bundle also gives duid.
     */
    public String resolveAccount(Bundle options) {
        if (options != null) {
            return options.getString("c0J", duid);
        } else {
            return duid;
        }
    }

    @Override
    public void dispose() {
        // Makes repeated calls no-ops: only the first call stops the watcher and cancels
        // operations.
        if (!DelegateStateId.Disposed.equals(getState())) {
            delegateState.setState(DelegateStateId.Disposed, null);
            sessionWatcher.stop();
            cancelAll(true);
        }
    }

    @Override
    public boolean changeAccount(String sessionId) {
        // Returns false when the delegate is unusable, the id is null or empty, or
        // SessionInfo.update rejects it. Otherwise it returns true, even when no operation is
        // queued because the id did not change.
        try {
            checkNotInvalidated();
        } catch (InvalidInstanceException e) {
            return false;
        }
        if (TextUtils.isEmpty(sessionId)) {
            return false;
        }
        final SessionInfo sessionInfo = SessionInfo.getInstance();
        String oldSessionId = sessionInfo.getSessionId();
        if (!sessionInfo.update(sessionId)) {
            return false;
        }
        final String newSessionId = sessionInfo.getSessionId();
        // The sign-out operation is queued only when the stored id actually changed; changeAccount
        // returns without waiting for it to run.
        if (!oldSessionId.equals(newSessionId)) {
            submit(new Operation<Void>() {
                @Override
                public void checkState(DelegateStateHolder state) throws IllegalStateException {
                    // Checked again when the task runs, since the delegate may have been
                    // invalidated or disposed after changeAccount returned.
                    switch (state.getState()) {
                        case Invalidated: // fall through
                        case Disposed:
                            throw new IllegalStateException(state.getState().name());
                        default:
                            return;
                    }
                }

                @Override
                public Void execute(DelegateStateHolder state)
                        throws OperationCanceledException, IOException, AuthenticatorException {
                    // Runs on the runner's thread; the account name is cleared whatever
                    // clearIfStale does.
                    getTokenStore().clearIfStale(newSessionId);
                    setAccountName(null);
                    return null;
                }

                @Override
                public Void complete(DelegateStateHolder state, Void result) {
                    return signOutSuccess(state, result);
                }

                public Void signOutSuccess(DelegateStateHolder state, Void result) {
                    state.setState(DelegateStateId.SignedOut, null);
                    return result;
                }

                @Override
                public Void recover(DelegateStateHolder state, Exception e) throws Exception {
                    return signOutFailure(state, e);
                }

                public Void signOutFailure(DelegateStateHolder state, Exception e) throws Exception {
                    // The state becomes SignedOut on failure too. Rethrowing makes OperationRunner
                    // propagate the original exception rather than use a fallback result.
                    state.setState(DelegateStateId.SignedOut, null);
                    throw e;
                }
            });
        }
        return true;
    }

    public String getSessionId() {
        return SessionInfo.getInstance().getSessionId();
    }

    public <V> AccountFuture<V> submit(Operation<V> operation) {
        return operationRunner.submit(operation);
    }

    public void cancelAll(boolean mayInterruptIfRunning) {
        operationRunner.cancelAll(mayInterruptIfRunning);
    }
}
