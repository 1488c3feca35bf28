package com.dorralio.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbm;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.PendingResultUtil;
import com.google.android.gms.tasks.Task;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.HashSet;

/**
 * Stand-in for Google Play services on the phone (an app of the device, not had here), for the
 * served Play services client libraries. Its package is there once install() put it on the phone
 * (GoogleApiAvailability finds it, without the check of Google's signing certificate); its sign-in
 * screen is signIn(), which signs a Google account in as Play services does and gives the screen's
 * result; sign-out forgets the signed-in account. A Robolectric shadow of GoogleApiAvailability
 * and of GoogleSignInClient.
 */
public class PlayServices {
	public static final String PACKAGE = "com.google.android.gms";

	/** Puts Play services on the phone. */
	public static void install(Context context) {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionCode = 230000000;
		Shadows.shadowOf(context.getPackageManager()).installPackage(info);
	}

	/**
	 * The sign-in screen's answer when the user signs in as this player: the account, valid for an
	 * hour, is kept as the signed-in account. (The served library's own members: zaa makes an
	 * account from (id, id token, e-mail, name, given name, family name, photo, expiry in seconds,
	 * obfuscated id, scopes); zbn.zbe keeps it, as the library's sign-in activity does.)
	 */
	public static Intent signIn(Context context, String id, String name) {
		GoogleSignInAccount account = GoogleSignInAccount.zaa(id, null, id + "@example.com", name, null, null, null,
			System.currentTimeMillis() / 1000 + 3600, id, new HashSet<Scope>(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopes()));
		zbn.zbc(context).zbe(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, account);
		return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
	}

	@Implements(GoogleApiAvailability.class)
	public static class Availability {
		@Implementation
		protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(PACKAGE, 0);
				return info.versionCode >= minApkVersion ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
			} catch (PackageManager.NameNotFoundException missing) {
				return ConnectionResult.SERVICE_MISSING;
			}
		}
	}

	@Implements(GoogleSignInClient.class)
	public static class SignInClient {
		@RealObject
		private GoogleSignInClient client;

		/** Forgets the signed-in account as the library does (zbm.zbg); there is no Play services service to tell. */
		@Implementation
		protected Task<Void> signOut() {
			return PendingResultUtil.toVoidTask(zbm.zbg(client.asGoogleApiClient(), client.getApplicationContext(), true));
		}
	}
}
