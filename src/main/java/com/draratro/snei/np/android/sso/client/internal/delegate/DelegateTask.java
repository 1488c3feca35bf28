package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.delegate.browser.BrowserAuthOperation;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateHolder;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;

/**
 * An operation of the in-app web view delegate, under its own names: checkPreconditions before,
 * onSuccess and onError after execute.
 */
public abstract class DelegateTask<V> extends BrowserAuthOperation<V> {

    public DelegateTask(Context context, AccountManagerCallback<V> callback, Handler handler) {
        super(context, callback, handler);
    }

    public abstract void checkPreconditions(DelegateStateHolder state) throws IllegalStateException, NpamException;

    public abstract V onSuccess(DelegateStateHolder state, V result);

    public abstract V onError(DelegateStateHolder state, Exception e) throws Exception;

    @Override
    public void checkState(DelegateStateHolder state) throws IllegalStateException, NpamException {
        checkPreconditions(state);
    }

    @Override
    public V complete(DelegateStateHolder state, V result) {
        return onSuccess(state, result);
    }

    @Override
    public V recover(DelegateStateHolder state, Exception e) throws Exception {
        return onError(state, e);
    }

    /**
     * Opens the URI in the activity and waits until it comes back with the redirect (the web view
     * stops at the authorization URI's redirect_uri).
     */
    public Bundle startActivityAndWait(Activity activity, Class<? extends Activity> activityClass, Uri uri, String redirectUri)
            throws OperationCanceledException, NpamException {
        return launchActivity(activity, activityClass, uri);
    }

    /**
     * Whether the task got as far as running, so that a failure may have left the server side
     * changed.
     */
    public boolean isForced() {
        return isStarted();
    }
}
