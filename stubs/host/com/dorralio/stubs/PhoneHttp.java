package com.dorralio.stubs;

import java.net.URL;

/**
 * Stand-in for the phone's own HTTP stack: on a phone, java.net.URL opens http and https
 * connections with the platform's OkHttp-based HttpURLConnection, while the host JVM has its own,
 * which refuses a GET that has a streaming mode set. install() points URL at the platform's
 * handlers from android-all (https trusts what the trust-store setting trusts).
 */
public class PhoneHttp {
	private static boolean installed;

	public static synchronized void install() {
		if (installed)
			return;
		URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler()
				: "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
		installed = true;
	}
}
