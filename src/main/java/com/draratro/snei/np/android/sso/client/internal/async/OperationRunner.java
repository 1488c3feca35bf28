/*
 * Runs Operations one at a time on a single background thread, all against the same
 * DelegateStateHolder. submit wraps each operation in an OperationTask, attaches an AccountFuture,
 * and records the task in a map guarded by the map's own monitor. Each task removes itself once
 * prepare and start finish, and cancelAll cancels and forgets whatever is still recorded.
 */
package com.draratro.snei.np.android.sso.client.internal.async;

import android.annotation.SuppressLint;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 個々の操作を非同期に実行するためのエグゼキュータなどの構成要素をカプセル化するクラスです。
 */
public class OperationRunner {

    public final DelegateStateHolder delegateState;
    @SuppressLint("UseSparseArrays")
    public final HashMap<Integer, OperationTask<?>> tasks = new HashMap<Integer, OperationTask<?>>();
    /**
     * A single thread, so submitted operations run strictly in submission order and never overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public OperationRunner(DelegateStateHolder delegateState) {
        this.delegateState = delegateState;
    }

    public <V> AccountFuture<V> submit(Operation<V> operation) {
        // The lock is held until setFuture has run. Since call takes the same lock before
        // handleSuccess or handleError, the operation's future is always set by the time those use
        // it.
        synchronized (tasks) {
            OperationTask<V> task = new OperationTask<V>(operation);
            Future<V> future = executor.submit(task);
            operation.setFuture(new AccountFuture<V>(future));
            // Keyed by the task's identity hash, since OperationTask does not override hashCode;
            // call removes it with the same hashCode().
            tasks.put(task.hashCode(), task);
        }
        return operation.getFuture();
    }

    public void cancelAll(boolean mayInterruptIfRunning) {
        synchronized (tasks) {
            for (Map.Entry<Integer, OperationTask<?>> entry : tasks.entrySet()) {
                AccountFuture<?> future = entry.getValue().getOperation().getFuture();
                if (future != null) {
                    future.cancel(mayInterruptIfRunning);
                }
            }
            tasks.clear();
        }
    }

    private final class OperationTask<V> implements Callable<V> {

        public final Operation<V> operation;

        public OperationTask(Operation<V> operation) {
            this.operation = operation;
        }

        public Operation<V> getOperation() {
            return operation;
        }

        @Override
        public V call() throws Exception {
            V result;
            try {
                operation.prepare(delegateState);
                result = operation.start(delegateState);
            } catch (Throwable t) {
                synchronized (tasks) {
                    tasks.remove(hashCode());
                }
                if (t instanceof Exception) {
                    // A non-null fallback from handleError becomes the task's result; null makes
                    // the original exception propagate, and handleError may also throw its own.
                    V fallbackResult = operation.handleError(delegateState, (Exception) t);
                    if (fallbackResult != null) {
                        result = fallbackResult;
                    } else {
                        throw (Exception) t;
                    }
                } else {
                    // Errors skip handleError. The executor wraps this in another
                    // ExecutionException, so awaitResult sees an ExecutionException cause and
                    // throws IllegalStateException.
                    throw new ExecutionException(t);
                }
                return result;
            }
            synchronized (tasks) {
                tasks.remove(hashCode());
            }
            return operation.handleSuccess(delegateState, result);
        }
    }
}
