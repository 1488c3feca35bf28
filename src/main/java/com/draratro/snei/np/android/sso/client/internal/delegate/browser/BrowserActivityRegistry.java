/*
 * Lists BrowserActivity and BrowserRedirectReceiverActivity as the dependent activities handed,
 * with a resolver, to DependentActivityMap. The static list is filled once at class load and
 * shared by every instance of the registry.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.app.Activity;

import com.draratro.snei.np.android.sso.client.BrowserActivity;
import com.draratro.snei.np.android.sso.client.BrowserRedirectReceiverActivity;
import com.draratro.snei.np.android.sso.client.internal.delegate.DependentActivityMap;
import com.draratro.snei.np.android.sso.client.internal.util.DependentActivityResolver;

import java.util.ArrayList;
import java.util.List;

public final class BrowserActivityRegistry extends DependentActivityMap {

	public static final List<Class<? extends Activity>> browserActivities = new ArrayList<Class<? extends Activity>>();
	static {
		browserActivities.add(BrowserActivity.class);
		browserActivities.add(BrowserRedirectReceiverActivity.class);
	}

	public BrowserActivityRegistry(DependentActivityResolver resolver) {
		super(resolver, browserActivities);
	}

}
