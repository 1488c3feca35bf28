/*
 * Extends Operation so that a caller-supplied AccountManagerCallback is posted to a Handler after
 * the operation finishes, whether complete or recover returned normally or threw.
 */
package com.draratro.snei.np.android.sso.client.internal.async;

import android.accounts.AccountManagerCallback;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateHolder;

/**
 * ユーザー指定のコールバックを持つ処理の抽象基底クラスです。
 *
 * @param <V> 処理結果の型
 */
public abstract class CallbackOperation<V> extends Operation<V> {

    public final Handler handler;
    public final AccountManagerCallback<V> callback;

    public CallbackOperation(AccountManagerCallback<V> callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public V handleSuccess(DelegateStateHolder state, V result) {
        try {
            return super.handleSuccess(state, result);
        } finally {
            // Runs in a finally block, so the callback is posted even when complete throws. The
            // superclass call has already run allowMainThread, so the callback may call getResult
            // on the main looper.
            dispatchCallback();
        }
    }

    @Override
    public V handleError(DelegateStateHolder state, Exception e) throws Exception {
        try {
            return super.handleError(state, e);
        } finally {
            dispatchCallback();
        }
    }

    /**
     * コールバックが指定されている場合、ハンドラ経由でコールバックメソッドを呼び出します。
     */
    public void dispatchCallback() {
        // With no callback nothing is posted; when a callback is given, the handler must be
        // non-null.
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.run(getFuture());
                }
            });
        }
    }
}
