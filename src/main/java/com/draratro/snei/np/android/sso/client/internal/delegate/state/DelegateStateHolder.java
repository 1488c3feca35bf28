package com.draratro.snei.np.android.sso.client.internal.delegate.state;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;

/**
 * The delegate's state, written on the runner thread and read from any thread. Each change is
 * passed to the callback. Disposed is final.
 */
public final class DelegateStateHolder {

    public DelegateStateId state;
    public final DelegateCallback callback;

    public DelegateStateHolder(DelegateStateId initial, DelegateCallback callback) {
        this.state = initial;
        this.callback = callback;
    }

    public synchronized DelegateStateId getState() {
        return state;
    }

    public void setState(DelegateStateId next, Bundle data) {
        DelegateStateId previous;
        synchronized (this) {
            previous = state;
            if (previous == DelegateStateId.Disposed) {
                return;
            }
            state = next;
        }
        if (callback != null) {
            callback.onStateChanged(previous, next, data);
        }
    }
}
