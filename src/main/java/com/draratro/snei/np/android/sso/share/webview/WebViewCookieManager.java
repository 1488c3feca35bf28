/*
 * Hides the API level 21 split in cookie persistence. Below 21, a CookieSyncManager is created and
 * synced at construction and again on every sync() and getCookie() call; from 21 on, sync() calls
 * CookieManager.flush(). Reads always go through the CookieManager singleton.
 */
package com.draratro.snei.np.android.sso.share.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Abstracts the difference between versions in the CookieSyncManager vs. the CookieManager.
 */
public class WebViewCookieManager {
	public final CookieSyncManager cookieSyncManager;
	public final CookieManager cookieManager;
	
	public WebViewCookieManager(Context context) {
		if (Build.VERSION.SDK_INT < 21) {
			cookieSyncManager = CookieSyncManager.createInstance(context);
			cookieSyncManager.sync();
		} else {
			cookieSyncManager = null;
		}
		
		cookieManager = CookieManager.getInstance();
	}
	
	public void sync() {
		if (Build.VERSION.SDK_INT < 21) {
			cookieSyncManager.sync();
		} else {
			cookieManager.flush();
		}
	}

	public String getCookie(String url) {
		// Testing for null instead of the API level is equivalent, because the field is null only
		// on API 21 and above.
		if (cookieSyncManager != null) {
			cookieSyncManager.sync();
		}
		return cookieManager.getCookie(url);
	}
	
	public String getCookie(Uri url) {
		return getCookie(url.toString());
	}
}
