package com.dorralio.stubs;

import java.net.URL;

/**
 * Stand-in for the phone's own HTTP stack: on a phone, java.net.URL opens http connections with
 * the platform's OkHttp-based HttpURLConnection, while the host JVM has its own, which refuses a
 * GET that has a streaming mode set. install() points URL at the platform's handler from
 * android-all (http only; https stays the JVM's, with its trust-store setting).
 */
public class PhoneHttp {
	private static boolean installed;

	public static synchronized void install() {
		if (installed)
			return;
		URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
		installed = true;
	}
}
