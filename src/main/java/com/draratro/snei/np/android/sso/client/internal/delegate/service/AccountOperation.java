/*
 * Base for operations that call an SSO service and may run inside a flow tracked by a
 * FlowController. It owns one SsoServiceCaller, whose session is closed once the operation
 * finishes through either handleSuccess or handleError. On error it also ends an active flow: with
 * the result if the base handler recovers a value, or with data built from the exception if it
 * throws. checkState refuses invalidated or disposed delegates, and throwForError turns reason
 * code 4 into a cancellation.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.service;

import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.async.CallbackOperation;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateHolder;
import com.draratro.snei.np.android.sso.client.internal.flow.controller.FlowController;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.IOException;

/**
 * Basic operation of Account APIs.
 */
public abstract class AccountOperation<V> extends CallbackOperation<V> {
    public static final String TAG = "b";

    public final FlowController flowController;
    public final SsoServiceCaller serviceCaller;

    /**
     * Constructor.
     * @param serviceIntent The Intent to invoke a SSO service. 
     * @param callback {@link AccountManagerCallback}
     * @param callbackHandler {@link Handler}
     */
    public AccountOperation(
        Context context,
        Intent serviceIntent,
        AccountManagerCallback<V> callback,
        Handler callbackHandler,
        FlowController flowController) {
        super(callback, callbackHandler);

        this.flowController = flowController;

        // Creating the caller does not bind anything yet; SsoServiceSession binds lazily on its
        // first request.
        this.serviceCaller = new SsoServiceCaller(context, serviceIntent);
    }

    public FlowController getFlowController() {
        return flowController;
    }

    public SsoServiceCaller getServiceCaller() throws SecurityException {
        return this.serviceCaller;
    }

    public SsoServiceRequests getService() {
        // A new SsoServiceRequests is built on each call, but all of them share this operation's
        // single caller and therefore one session.
        return new SsoServiceRequests(getServiceCaller());
    }

    public FlowController getAaContext() {
        return getFlowController();
    }

    /**
     * A delegate that is invalidated or disposed runs nothing.
     */
    @Override
    public void checkState(DelegateStateHolder stateHolder) throws IllegalStateException {
        switch (stateHolder.getState()) {
            case Invalidated: // fall through
            case Disposed:
                throw new IllegalStateException(stateHolder.getState().name());
            default:
                return;
        }
    }

    @Override
    public void throwForError(int reasonCode, String message) throws IOException, AuthenticatorException, OperationCanceledException {
        // 理由コード 4 はキャンセルとして扱う
        if (reasonCode == 4) {
            throw new OperationCanceledException();
        } else {
            // Any reason code other than 4 is mapped by the base class.
            super.throwForError(reasonCode, message);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.draratro.snei.np.android.sso.client.internal.async.CallbackOperation#handleError(com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateHolder, java.lang.Exception)
     */
    @Override
    public V handleError(DelegateStateHolder stateHolder, Exception error) throws Exception {
        NpLog.d(TAG, "postExecute", error);

        try {
            // If the base handler returns a value instead of throwing, the error counts as
            // recovered and the flow ends normally with that value.
            final V result = super.handleError(stateHolder, error);
            finishFlow(result);
            return result;
        } catch (Exception ex) {
            // Any exception from the base handler, or from finishFlow itself, ends the flow with
            // error data and is rethrown unchanged.
            finishFlowWithError(ex);
            throw ex;
        } finally {
            // セッションのクローズ
            this.serviceCaller.getSession().close();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.draratro.snei.np.android.sso.client.internal.async.CallbackOperation#handleSuccess(com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateHolder, java.lang.Object)
     */
    @Override
    public V handleSuccess(DelegateStateHolder stateHolder, V result) {
        NpLog.d(TAG, "postExecute");

        try {
            // 正常終了ケース
            if (getFlowController().isInFlow()) {
                // On success the open flow is only logged; unlike handleError, this path does not
                // leave it.
                NpLog.d(TAG, "The AA flow is not completed.");
                // Do not anything
            }

            return super.handleSuccess(stateHolder, result);
        } finally {
            // セッションのクローズ
            this.serviceCaller.getSession().close();
        }
    }

    /**
     * フローを正常完了します。
     */
    public final void finishFlow(V result) {
        if (!getFlowController().isInFlow()) {
            // フロー実行中ではない場合は、フロー完了処理をスキップ
            return;
        }
        final Bundle data;
        // Only a Bundle result is passed on as flow data; for example, an operation whose V is
        // Boolean leaves the flow with null data.
        if (result instanceof Bundle) {
            data = (Bundle) result;
        } else {
            data = null;
        }
        getFlowController().leaveCurrentFlow(data);
    }

    /**
     * フローをエラー終了します。
     */
    public final void finishFlowWithError(Exception error) {
        if (!getFlowController().isInFlow()) {
            // フロー実行中ではない場合は、フロー完了処理をスキップ
            return;
        }
        // エラーデータの作成
        final Bundle data = getFlowController().createFlowResultDataFromThrowable(error);
        // フローのエラー終了
        getFlowController().leaveCurrentFlow(data);
    }
}
