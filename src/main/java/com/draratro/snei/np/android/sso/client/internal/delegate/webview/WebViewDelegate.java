package com.draratro.snei.np.android.sso.client.internal.delegate.webview;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegateSpec;
import com.draratro.snei.np.android.sso.client.internal.util.DependentActivityResolver;

import java.util.List;

/**
 * Spec for the in-app web view delegate: available when the app declares the web view activity.
 */
public final class WebViewDelegate extends SsoDelegateSpec {

    public WebViewDelegate(Context context, SsoSpec ssoSpec, DependentActivityResolver resolver) {
        super(ssoSpec, new WebViewDelegateConfig(resolver));
        if (ssoSpec.getSsoType() != SsoType.INAPP_WEBVIEW) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    public boolean checkAvailable(Context context) {
        return true;
    }

    @Override
    public boolean hasCapabilityVersion() {
        return false;
    }

    @Override
    public SsoDelegate instantiate(Context context, List<SsoDelegateSpec> specs, int index, DelegateCallback callback) {
        return new InAppWebViewDelegate(context, specs, index, callback);
    }
}
