/*
 * Base class for one synchronous unit of work run by OperationRunner. prepare validates the
 * delegate state through checkState, and start marks the operation started and runs execute. Then
 * either handleSuccess passes the result through complete, or handleError passes the failure to
 * recover. Both handlers first unlock the attached AccountFuture for main-thread use. checkResult
 * and throwForError translate an AccountManager-style result Bundle into exceptions.
 */
package com.draratro.snei.np.android.sso.client.internal.async;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.ApiException;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateHolder;
import com.draratro.snei.np.android.sso.client.internal.util.ExceptionBundles;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;

import java.io.IOException;

/**
 * 同期的な個々の処理の抽象基底クラスです。
 * 大まかには、準備(prepare)後に起動(start)されて実行(execute)されます。
 *
 * @param <V> 処理結果型
 */
public abstract class Operation<V> {

    /**
     * Set by OperationRunner.submit after the task is queued; handleSuccess and handleError
     * dereference it.
     */
    public AccountFuture<V> future = null;
    public boolean started = false;

    public void setFuture(AccountFuture<V> future) {
        this.future = future;
    }

    public AccountFuture<V> getFuture() {
        return future;
    }

    public void prepare(DelegateStateHolder state) throws IllegalStateException, NpamException {
        checkState(state);
    }

    public final V start(DelegateStateHolder state) throws Exception {
        // Set before execute runs, so isStarted reports true even if execute then throws; a
        // failure in prepare leaves it false.
        started = true;
        return execute(state);
    }

    public V handleSuccess(DelegateStateHolder state, V result) {
        future.allowMainThread();
        return complete(state, result);
    }

    public V handleError(DelegateStateHolder state, Exception e) throws Exception {
        future.allowMainThread();
        return recover(state, e);
    }

    /**
     * prepare メソッドから呼び出され、処理を実行できる状態かを検証します。
     *
     * @param state 確認されたDelegateの状態
     * @throws IllegalStateException 期待された状態でない場合
     * @throws NpamException NPAMで定義された例外
     */
    public abstract void checkState(DelegateStateHolder state) throws IllegalStateException, NpamException;

    /**
     * 準備後に start メソッドから呼び出され、処理を実行します。
     *
     * @param state 処理を実行すべきデリゲートの状態
     * @return 処理結果
     * @throws OperationCanceledException 処理キャンセル時
     * @throws IOException OS 内部などのエラー時
     * @throws AuthenticatorException 実行例外発生時
     * @throws NpamException NPAMで定義された例外
     */
    public abstract V execute(DelegateStateHolder state)
            throws OperationCanceledException, IOException, AuthenticatorException, NpamException;

    /**
     * 操作の実行後に変更を適用します。
     * (例えば、有効/無効の状態を変更します。)
     *
     * @param state 処理実行後に適用すべきデリゲートの状態
     * @param result execute メソッドが返却した処理結果
     * @return 処理結果に応じた結果オブジェクト。通常、同じ result（遷移後の）
     */
    public abstract V complete(DelegateStateHolder state, V result);

    /**
     * 復帰すべきエラーが起きた場合の復旧に用います。
     *
     * @param state エラーの生じたデリゲートの状態
     * @return Throwable から復帰できなかった場合には null。復帰できた場合には、その意味を持つ何らかの値。
     * @throws Exception 復帰できなかった場合
     */
    public abstract V recover(DelegateStateHolder state, Exception e) throws Exception;

    /**
     * エラーバンドルを作成する
     * @param e 例外オブジェクト
     * @param errorTopActivity エラートップアクティビティ
     * @return エラーバンドル
     */
    public Bundle createErrorBundle(ApiException e, Activity errorTopActivity) {
        Bundle bundle = ExceptionBundles.create(e.getExtras());
        // Adds the integer under "9qz" only when three things hold: no error activity is given,
        // the bundle carries an AccountManager intent, and the key is not already present. An
        // existing value is therefore never overwritten.
        if (errorTopActivity == null && bundle.containsKey(AccountManager.KEY_INTENT)
                && !bundle.containsKey("9qz")) {
            bundle.putInt("9qz", -2131755004);
        }
        return bundle;
    }

    public boolean isStarted() {
        return started;
    }

    public void checkResult(Bundle result) throws ApiException, OperationCanceledException, IOException, AuthenticatorException {
        if (result == null) {
            throw new OperationCanceledException("No bundle");
        } else if (!result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
            int errorCode = result.getInt(AccountManager.KEY_ERROR_CODE, -1);
            // A missing error code reads as -1, so codes of zero or below, including absent ones,
            // raise ApiException carrying the whole bundle instead.
            if (errorCode > 0) {
                throwForError(errorCode, result.getString(AccountManager.KEY_ERROR_MESSAGE));
            } else {
                throw new ApiException(result);
            }
        }
    }

    /**
     * Every path throws. When the exception escapes a task into AccountFuture.awaitResult, the
     * UnsupportedOperationException for an unsupported operation reaches the caller as
     * AuthenticatorException. The IllegalArgumentException for bad arguments reaches it as
     * OperationCanceledException, and unlisted codes become AuthenticatorException directly.
     */
    public void throwForError(int errorCode, String errorMessage) throws IOException, AuthenticatorException, OperationCanceledException {
        if (errorCode == AccountManager.ERROR_CODE_NETWORK_ERROR) {
            throw new IOException(errorMessage);
        } else if (errorCode == AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION) {
            throw new UnsupportedOperationException(errorMessage);
        } else if (errorCode == AccountManager.ERROR_CODE_INVALID_RESPONSE) {
            throw new AuthenticatorException(errorMessage);
        } else if (errorCode == AccountManager.ERROR_CODE_BAD_ARGUMENTS) {
            throw new IllegalArgumentException(errorMessage);
        }
        throw new AuthenticatorException(errorMessage);
    }
}
