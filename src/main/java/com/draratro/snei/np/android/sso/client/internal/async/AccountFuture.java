/*
 * Adapts a java.util.concurrent Future to Android's AccountManagerFuture contract. Both getResult
 * variants funnel into awaitResult. awaitResult blocks on the wrapped future and refuses to block
 * on the main looper unless allowMainThread has been called. It maps the task's failure cause onto
 * the exception types AccountManagerFuture declares, and cancels the wrapped future on every exit.
 */
package com.draratro.snei.np.android.sso.client.internal.async;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * シンプルな{@link AccountManagerFuture}の実装。
 *
 * @param <V> 処理結果の型
 */
public class AccountFuture<V> implements AccountManagerFuture<V> {

    public final Future<V> future;
    /**
     * Starts false and, once set true, stays true; awaitResult then skips its main-thread check.
     */
    public boolean mainThreadAllowed = false;

    public AccountFuture(Future<V> future) {
        this.future = future;
    }

    public void allowMainThread() {
        mainThreadAllowed = true;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    public final V awaitResult(Long timeout, TimeUnit unit)
            throws OperationCanceledException, IOException, AuthenticatorException {
        try {
            // Looper.myLooper() is null on threads without a looper, so only the main thread
            // itself trips this check.
            if (!mainThreadAllowed && Looper.getMainLooper().equals(Looper.myLooper())) {
                throw new IllegalStateException("calling this from your main thread can lead to blocking");
            } else if (timeout != null) {
                return future.get(timeout, unit);
            } else {
                return future.get();
            }
        } catch (CancellationException e) {
            throw new OperationCanceledException();
        } catch (TimeoutException e) { // fall through
        } catch (InterruptedException e) { // fall through
        } catch (IllegalStateException e) { // fall through
        } catch (ExecutionException e) {
            // The branch order matters: UnsupportedOperationException, IllegalArgumentException
            // and IllegalStateException are all RuntimeExceptions and would otherwise be rethrown
            // unchanged by the RuntimeException branch. A checked cause not listed here ends up
            // wrapped in IllegalStateException.
            Throwable t = e.getCause();
            if (t instanceof CancellationException) {
                throw new OperationCanceledException();
            } else if (t instanceof IOException) {
                throw (IOException) t;
            } else if (t instanceof UnsupportedOperationException) {
                throw new AuthenticatorException(t);
            } else if (t instanceof AuthenticatorException) {
                throw (AuthenticatorException) t;
            } else if (t instanceof Error) {
                throw (Error) t;
            } else if (t instanceof OperationCanceledException) {
                throw (OperationCanceledException) t;
            } else if (t instanceof IllegalArgumentException) {
                throw new OperationCanceledException(t);
            } else if (t instanceof IllegalStateException) {
                throw new OperationCanceledException(t);
            } else if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new IllegalStateException(t);
            }
        } finally {
            // Runs on success too. Cancelling a future that has already completed has no effect,
            // but after a timeout or interrupt this interrupts the still-running task.
            cancel(true);
        }
        // Reached only after a TimeoutException, InterruptedException or IllegalStateException was
        // caught above, so each of them surfaces to the caller as OperationCanceledException.
        throw new OperationCanceledException();
    }

    @Override
    public V getResult() throws OperationCanceledException, IOException, AuthenticatorException {
        // A null timeout selects the untimed get; the other overload boxes its long, so it always
        // takes the timed path.
        return awaitResult(null, null);
    }

    @Override
    public V getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
        return awaitResult(timeout, unit);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }
}
