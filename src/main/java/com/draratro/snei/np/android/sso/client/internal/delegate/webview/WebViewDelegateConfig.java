/*
 * Registers WebViewActivity as the one dependent activity of the web view delegate and passes it,
 * with the resolver, to DependentActivityMap.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.webview;

import android.app.Activity;

import com.draratro.snei.np.android.sso.client.WebViewActivity;
import com.draratro.snei.np.android.sso.client.internal.delegate.DependentActivityMap;
import com.draratro.snei.np.android.sso.client.internal.util.DependentActivityResolver;

import java.util.ArrayList;
import java.util.List;

public final class WebViewDelegateConfig extends DependentActivityMap {
    /**
     * Filled once by the static initializer; every instance passes this same list object to the
     * superclass.
     */
    public static final List<Class<? extends Activity>> activityClasses = new ArrayList<>();

    static {
        activityClasses.add(WebViewActivity.class);
    }

    public WebViewDelegateConfig(DependentActivityResolver resolver) {
        super(resolver, activityClasses);
    }
}
