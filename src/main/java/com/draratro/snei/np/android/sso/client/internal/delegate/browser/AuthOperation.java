package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateHolder;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;

/**
 * An operation of the browser delegate: it opens a URI in the browser activity and waits for the
 * redirect.
 */
public abstract class AuthOperation<V> extends BrowserAuthOperation<V> {

    public AuthOperation(Context context, AccountManagerCallback<V> callback, Handler handler) {
        super(context, callback, handler);
    }

    /**
     * Opens the URI through the browser activity and returns the redirect's bundle ("MPc").
     */
    public Bundle launchBrowser(Activity activity, Class<? extends Activity> browserActivity, Uri uri)
            throws OperationCanceledException, NpamReasonCodeException {
        return launchActivity(activity, browserActivity, uri);
    }

    /**
     * A delegate that is invalidated or disposed runs nothing.
     */
    @Override
    public void checkState(DelegateStateHolder state) throws IllegalStateException {
        switch (state.getState()) {
            case Invalidated: // fall through
            case Disposed:
                throw new IllegalStateException(state.getState().name());
            default:
                return;
        }
    }
}
