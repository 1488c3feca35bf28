/*
 * Describes the web-browser SSO option: it accepts only a WEB_BROWSER spec and wraps the given
 * resolver in a BrowserActivityRegistry. It always reports itself available, has no capability
 * version, and creates a WebBrowserDelegate on demand.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCallback;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegateSpec;
import com.draratro.snei.np.android.sso.client.internal.util.DependentActivityResolver;

import java.util.List;

public final class WebBrowserDelegate2 extends SsoDelegateSpec {

    public WebBrowserDelegate2(Context context, SsoSpec ssoSpec, DependentActivityResolver resolver) {
        super(ssoSpec, new BrowserActivityRegistry(resolver));
        // A spec of any other SSO type fails construction with IllegalArgumentException.
        if (ssoSpec.getSsoType() != SsoType.WEB_BROWSER) {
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
    public SsoDelegate instantiate(Context context, List<SsoDelegateSpec> prevActions, int type, DelegateCallback mainCallback) {
        // Each call returns a new delegate, and the list, type and callback are passed through
        // unchanged.
        return new WebBrowserDelegate(context, prevActions, type, mainCallback);
    }
}
