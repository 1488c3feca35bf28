package com.draratro.snei.np.android.sso.client.internal.delegate.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;

/**
 * The SSO service's calls by name, each sent as its numbered request.
 */
public class SsoServiceRequests {

    public final SsoServiceCaller caller;

    public SsoServiceRequests(SsoServiceCaller caller) {
        this.caller = caller;
    }

    public Bundle getAuthCode(Bundle extras) throws NpamReasonCodeException {
        return caller.request1(extras);
    }

    public Bundle getAccessTokenByRefreshToken(Bundle extras) throws NpamReasonCodeException {
        return caller.request2(extras);
    }

    public Bundle getAccessTokenBySsoCookie(Bundle extras) throws NpamReasonCodeException {
        return caller.request3(extras);
    }

    public Bundle getCurrentAccount() throws NpamReasonCodeException {
        return caller.request4();
    }

    public Bundle getAccessTokenByAuthCode(Bundle extras) throws NpamReasonCodeException {
        return caller.request5(extras);
    }

    public Bundle getAccessTokenBySsoToken(Bundle extras) throws NpamReasonCodeException {
        return caller.request6(extras);
    }

    public Bundle signOut(Bundle extras) throws NpamReasonCodeException {
        return caller.request7(extras);
    }

    /**
     * Starts the service app's activity that the failed call's intent names, and waits for it.
     */
    public Bundle signIn(Activity activity, Intent intent) throws NpamReasonCodeException {
        return caller.startServiceActivity(activity, intent);
    }
}
