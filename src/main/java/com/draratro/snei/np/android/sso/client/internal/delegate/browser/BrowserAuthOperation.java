/*
 * Runs an authorization step in a separate activity and blocks the calling thread until that
 * activity reports back. launchActivity registers an ActivityResultHolder, built on the
 * main-thread handler and the shared lock, with the CallbackHolder singleton. It then starts the
 * activity with the URI and waits on lock. Afterwards it unregisters the holder and turns the
 * stored result code and data into a returned Bundle or an exception.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.async.CallbackOperation;
import com.draratro.snei.np.android.sso.client.internal.callback.CallbackHolder;
import com.draratro.snei.np.android.sso.client.internal.util.ActivityResultHolder;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.util.FindBugsUtils;
import com.draratro.snei.np.android.sso.share.util.NpLog;

/**
 * Authorization operation using external web browser.
 */
public abstract class BrowserAuthOperation<V> extends CallbackOperation<V> {

    /**
     * Handler on the main looper of the given context; every ActivityResultHolder this operation
     * creates is given it.
     */
    public final Handler mainHandler;
    /**
     * Monitor that launchActivity waits on and that it also hands to each ActivityResultHolder.
     */
    public final Object lock = new Object();

    /**
     * Constructor
     * @param context {@link Context}
     * @param callback {@link AccountManagerCallback}
     * @param handler {@link Handler}
     */
    public BrowserAuthOperation(Context context, AccountManagerCallback<V> callback, Handler handler) {
        super(callback, handler);
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * A failed launch, an interrupt, a user-cancel reason or a canceled result with no reason code
     * all surface as OperationCanceledException.
     */
    public Bundle launchActivity(Activity activity, Class<? extends Activity> cls, Uri uri) throws OperationCanceledException, NpamReasonCodeException {
        final ActivityResultHolder holder = new ActivityResultHolder(mainHandler, lock);
        final CallbackHolder callbackHolder = CallbackHolder.getInstance();
        try {
            // Lock -->
            synchronized (lock) {
                final Intent intent = new Intent(activity, cls);
                intent.putExtra("EGH", true);
                intent.putExtra("GnH", uri.toString());

                try {
                    // アクティビティ結果を受け取るための準備
                    callbackHolder.setCallback(holder);

                    // Launch
                    activity.startActivity(intent);
                } catch (RuntimeException e) {
                    NpLog.trace(BrowserAuthOperation.class.getSimpleName(), "Caught the exception. %s: %s",
                            e.getClass().getSimpleName(), e.getMessage());
                    // A runtime failure of startActivity, such as no matching activity, ends the
                    // operation as canceled, and the finally block still unregisters the holder.
                    throw new OperationCanceledException(e);
                }

                FindBugsUtils.waitObject(lock);
            }
            // <-- Unlock
        } catch (InterruptedException e) {
            // 中断されたら終了する
            throw new OperationCanceledException();
        } finally {
            // アクティビティ結果受け取りのためのリスナを解除
            callbackHolder.clearCallback();
        }

        final Bundle result;
        // Any code other than RESULT_CANCELED, custom codes included, returns the data bundle as
        // is. A canceled result becomes an exception chosen by its int reason code.
        if (holder.getResultCode() != Activity.RESULT_CANCELED) {
            result = holder.getResultData();
        } else {
            final Bundle data = holder.getResultData();
            if (!data.containsKey("pD3")) {
                throw new OperationCanceledException();
            }
            final int reasonCode = data.getInt("pD3");
            if (CommonReasonCode.isUserCancel(reasonCode)) {
                throw new OperationCanceledException();
            } else {
                throw new NpamReasonCodeException(reasonCode);
            }
        }

        return result;
    }
}
