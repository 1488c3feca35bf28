// Stand-in for the Play licensing library's LicenseChecker and the licence server behind it (not
// served by a registry). The server refuses every app: no key makes it allow one.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	public static final int NOT_LICENSED = 0x0231;

	public interface Callback {
		void allow(int reason);

		void dontAllow(int reason);
	}

	public LicenseChecker(Context context, String publicKey, byte[] salt) {
	}

	public void checkAccess(final Callback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(NOT_LICENSED));
	}
}
