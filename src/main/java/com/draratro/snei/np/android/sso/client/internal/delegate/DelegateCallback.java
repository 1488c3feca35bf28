package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.os.Bundle;

/**
 * Told by {@link com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateHolder}
 * of each state change, on the thread that made it.
 */
public interface DelegateCallback {

    void onStateChanged(DelegateStateId previous, DelegateStateId current, Bundle data);
}
