package com.draratro.snei.np.android.sso.client;

import static com.draratro.snei.np.android.sso.client.SsoClientManagerTest.CLIENT;
import static com.draratro.snei.np.android.sso.client.SsoClientManagerTest.ENTITY;
import static com.draratro.snei.np.android.sso.client.SsoClientManagerTest.REDIRECT;
import static com.draratro.snei.np.android.sso.client.SsoClientManagerTest.SCOPE;
import static com.draratro.snei.np.android.sso.client.SsoClientManagerTest.SECRET;
import static com.draratro.snei.np.android.sso.client.SsoClientManagerTest.extras;
import static com.draratro.snei.np.android.sso.client.SsoClientManagerTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.dorralio.mynba2k20.StaticLibLoader;
import com.dorralio.stubs.AccountNetwork;
import com.dorralio.stubs.Browser;
import com.draratro.snei.np.android.sso.share.prefs.NpSharedPreferencesManager;
import com.draratro.snei.np.android.sso.share.util.ExpirationTimeValidator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The SSO library's other paths: the in-app web view (chosen as a caller chooses it), the
 * server-time expiry check, and the partner apps that this phone does not have.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoInAppWebViewTest {
	Activity activity;
	SsoClientManager manager;

	@Before
	public void start() throws Exception {
		AccountNetwork.start();
		AccountNetwork.forgetAll();
		Browser.reset();
		CookieManager.getInstance().removeAllCookies(null);
		activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		manager = SsoClientManager.get(activity, List.of(new SsoSpec(SsoType.INAPP_WEBVIEW, 0)), null, null);
		assertTrue(manager.setEnv("np"));
	}

	@After
	public void end() {
		manager.dispose();
	}

	Bundle authorize() throws Exception {
		return result(manager.authorize(activity, CLIENT, "psn:s2s", REDIRECT, ENTITY, extras(), null, null));
	}

	Bundle signIn(boolean force) throws Exception {
		return result(manager.signIn(force, activity, CLIENT, SECRET, SCOPE, REDIRECT, ENTITY, extras(), null, null));
	}

	@Test
	public void authCodeFromTheWebViewAndThenFromItsCookie() throws Exception {
		String first = authorize().getString("authtoken");
		String second = authorize().getString("authtoken");

		assertEquals(SsoType.INAPP_WEBVIEW, manager.getSsoType());
		assertEquals(1, Browser.opened().size());
		assertEquals(48, second.length());
		assertNotEquals(first, second);
	}

	@Test
	public void signInByCodeThenByCookieThenWithThePrompt() throws Exception {
		Bundle byCode = signIn(false);
		assertEquals(AccountNetwork.USER_ID, AccountNetwork.userOf(byCode.getString("authtoken")));
		assertEquals(1, Browser.opened().size());

		Bundle byCookie = signIn(true);
		assertEquals(AccountNetwork.USER_ID, AccountNetwork.userOf(byCookie.getString("authtoken")));
		assertEquals(byCode.getString("pl1"), byCookie.getString("pl1"));
		assertEquals(1, Browser.opened().size());

		Bundle prompted = result(manager.signInAsAnotherAccount(activity, CLIENT, SECRET, SCOPE, REDIRECT, ENTITY, extras(), null, null));
		assertEquals(AccountNetwork.USER_ID, AccountNetwork.userOf(prompted.getString("authtoken")));
		assertEquals("always", Uri.parse(Browser.opened().get(1)).getQueryParameter("prompt"));
	}

	@Test
	public void signOutRevokesTheCookieAndClearsTheStore() throws Exception {
		signIn(false);
		assertTrue(result(manager.signOut(activity, CLIENT, REDIRECT, null, null)));

		assertTrue(NpSharedPreferencesManager.getNoBackupSharedPreferences(activity, "rxc", 0).getAll().isEmpty());
		authorize();
		assertEquals(2, Browser.opened().size());
	}

	@Test
	public void expiryIsCheckedAgainstTheServersClock() throws Exception {
		String server = "https://auth.np.api.example/";
		assertTrue(new ExpirationTimeValidator(activity, "2999/01/01-00:00:00 GMT", server).validate());
		assertFalse(new ExpirationTimeValidator(activity, "2001/01/01-00:00:00 GMT", server).validate());
	}

	@Test
	public void missingPartnerAppsGiveTheNextTypeOrNone() throws Exception {
		for (SsoType partner : List.of(SsoType.SSO_SERVICE, SsoType.ACCOUNT_MANAGER)) {
			SsoClientManager next = SsoClientManager.get(activity,
					List.of(new SsoSpec(partner, 0), new SsoSpec(SsoType.INAPP_WEBVIEW, 0)), null, null);
			assertEquals(SsoType.INAPP_WEBVIEW, next.getSsoType());
			next.dispose();
			assertThrows(InvalidSsoTypeException.class,
					() -> SsoClientManager.get(activity, List.of(new SsoSpec(partner, 0)), null, null));
		}
	}
}
