package com.draratro.snei.np.android.sso.client;

import android.os.Bundle;

/**
 * Told of events that happen outside a call: the manager became unusable, or the account was
 * signed out by someone else.
 */
public interface OnExternalSsoEventListener {

    void onExternalSsoEvent(SsoClientManager.SsoEventType type, Bundle bundle);
}
