package com.draratro.snei.np.android.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.dorralio.mynba2k20.StaticLibLoader;
import com.draratro.snei.np.android.sso.client.internal.crypto.CodecFactory;
import com.draratro.snei.np.android.sso.share.prefs.NpSharedPreferencesManager;
import com.dorralio.stubs.AccountNetwork;
import com.dorralio.stubs.Browser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The SSO library's browser path, driven as the companion library drives it: the account-network
 * and browser stand-ins answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoClientManagerTest {
	static final String CLIENT = "client-id";
	static final String SECRET = "client-secret";
	static final String SCOPE = "psn:clientapp";
	static final String REDIRECT = "com.dorralio.mynba2k20.scecompcall://redirect";
	static final String ENTITY = "urn:service-entity:psn";

	Activity activity;
	SsoClientManager manager;
	final List<SsoClientManager.SsoEventType> events = new ArrayList<>();

	@Before
	public void start() throws Exception {
		AccountNetwork.start();
		AccountNetwork.forgetAll();
		Browser.reset();
		activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		manager = SsoClientManager.get(activity, List.of(new SsoSpec(SsoType.WEB_BROWSER, 0)),
				(type, bundle) -> events.add(type), null);
		assertTrue(manager.setEnv("np"));
	}

	@After
	public void end() {
		manager.dispose();
	}

	SharedPreferences store() {
		return NpSharedPreferencesManager.getNoBackupSharedPreferences(activity, "rxc", 0);
	}

	static Bundle extras() {
		Bundle queries = new Bundle();
		queries.putString("ui", "pr");
		queries.putString("noEVBlock", "true");
		Bundle extras = new Bundle();
		extras.putBundle("3OC", queries);
		return extras;
	}

	static <V> V result(AccountManagerFuture<V> future) {
		try {
			Browser.run(future::isDone);
			return future.getResult();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	Bundle signIn(boolean force) throws Exception {
		return result(manager.signIn(force, activity, CLIENT, SECRET, SCOPE, REDIRECT, ENTITY, extras(), null, null));
	}

	@Test
	public void signInGetsAVerifiedTokenAndThenUsesTheStoredRefreshToken() throws Exception {
		Bundle first = signIn(false);

		assertTrue(first.getBoolean("booleanResult"));
		String token = first.getString("authtoken");
		assertEquals(AccountNetwork.USER_ID, AccountNetwork.userOf(token));
		assertEquals(AccountNetwork.SIGN_IN_ID, first.getString("authAccount"));
		assertEquals(64, first.getString("pl1").length());
		assertTrue(first.getLong("SRQ") > System.currentTimeMillis() + 3500 * 1000L);
		assertEquals(1, Browser.opened().size());
		Uri page = Uri.parse(Browser.opened().get(0));
		assertEquals("auth.np.api.example", page.getHost());
		assertEquals(CLIENT, page.getQueryParameter("client_id"));
		assertEquals("pr", page.getQueryParameter("ui"));

		Bundle second = signIn(false);

		assertTrue(second.getBoolean("booleanResult"));
		assertEquals(1, Browser.opened().size());
		assertNotEquals(token, second.getString("authtoken"));
		assertEquals(AccountNetwork.USER_ID, AccountNetwork.userOf(second.getString("authtoken")));
		assertEquals(first.getString("pl1"), second.getString("pl1"));
		String stored = store().getString(CLIENT + SCOPE + ENTITY, null);
		String refreshToken = CodecFactory.create(activity, 1).decrypt(stored);
		assertEquals(48, refreshToken.length());
		assertFalse(stored.contains(refreshToken));
	}

	@Test
	public void withoutAnActivityTheResultCarriesTheSignInPage() throws Exception {
		Bundle result = result(manager.signIn(false, null, CLIENT, SECRET, SCOPE, REDIRECT, ENTITY, extras(), null, null));

		assertFalse(result.getBoolean("booleanResult"));
		assertEquals(-2131755004, result.getInt("9qz"));
		Intent page = result.getParcelable("intent");
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("/oauth/authorize", page.getData().getPath());
		assertTrue(Browser.opened().isEmpty());
	}

	@Test
	public void getFallsBackToTheBrowserWithoutAnSsoServiceApp() throws Exception {
		List<SsoSpec> specs = List.of(new SsoSpec(SsoType.SSO_SERVICE, 0), new SsoSpec(SsoType.WEB_BROWSER, 0));
		SsoClientManager fallback = SsoClientManager.get(activity, specs, null, null);

		assertEquals(SsoType.WEB_BROWSER, fallback.getSsoType());
		assertEquals(SsoType.WEB_BROWSER, manager.getSsoType());
		assertTrue(SsoClientManager.getRequiredRuntimePermissions(activity, specs, true).isEmpty());
		fallback.dispose();
	}

	@Test
	public void signInAsAnotherAccountAlwaysOpensTheSignInPage() throws Exception {
		signIn(false);
		Bundle other = result(manager.signInAsAnotherAccount(activity, CLIENT, SECRET, SCOPE, REDIRECT, ENTITY, extras(), null, null));

		assertTrue(other.getBoolean("booleanResult"));
		assertEquals(AccountNetwork.USER_ID, AccountNetwork.userOf(other.getString("authtoken")));
		assertEquals(2, Browser.opened().size());
		assertEquals("login", Uri.parse(Browser.opened().get(1)).getQueryParameter("prompt"));
	}

	@Test
	public void authorizeGivesACodeAndAsAnotherAccountPromptsAgain() throws Exception {
		Bundle code = result(manager.authorize(activity, CLIENT, "psn:s2s", REDIRECT, ENTITY, extras(), null, null));
		Bundle again = result(manager.authorizeAsAnotherAccount(activity, CLIENT, "psn:s2s", REDIRECT, ENTITY, extras(), null, null));

		assertTrue(code.getBoolean("booleanResult"));
		assertEquals(48, code.getString("authtoken").length());
		assertNull(AccountNetwork.userOf(code.getString("authtoken")));
		assertFalse(code.containsKey("pl1"));
		assertNotEquals(code.getString("authtoken"), again.getString("authtoken"));
		assertNull(Uri.parse(Browser.opened().get(0)).getQueryParameter("prompt"));
		assertEquals("always", Uri.parse(Browser.opened().get(1)).getQueryParameter("prompt"));
	}

	@Test
	public void signOutOpensTheSignOutPageAndClearsTheStore() throws Exception {
		signIn(false);
		assertTrue(result(manager.signOut(activity, CLIENT, REDIRECT, null, null)));

		assertEquals("/oauth/signout", Uri.parse(Browser.opened().get(1)).getPath());
		assertTrue(store().getAll().isEmpty());
		signIn(false);
		assertEquals(3, Browser.opened().size());
	}

	@Test
	public void anotherNetworkNameClearsTheOldSession() throws Exception {
		signIn(false);
		assertTrue(manager.setEnv("np2"));
		Bundle other = signIn(false);

		assertTrue(other.getBoolean("booleanResult"));
		assertEquals(2, Browser.opened().size());
		assertEquals("auth.np2.api.example", Uri.parse(Browser.opened().get(1)).getHost());
		assertTrue(manager.setEnv("np"));
	}

	@Test
	public void cancelRefusalAndDisposeReachTheCaller() throws Exception {
		Browser.cancel = true;
		List<Bundle> callbacks = new ArrayList<>();
		AccountManagerFuture<Bundle> canceled = manager.signIn(false, activity, CLIENT, SECRET, SCOPE, REDIRECT, ENTITY, extras(),
				future -> callbacks.add(result(future)), null);
		Browser.run(() -> !callbacks.isEmpty());
		assertEquals(4, callbacks.get(0).getInt("errorCode"));
		assertEquals(-2146500607, callbacks.get(0).getInt("9qz"));
		assertTrue(canceled.isDone());

		Browser.cancel = false;
		signIn(false);
		Bundle refused = result(manager.signIn(true, activity, CLIENT, "wrong-secret", SCOPE, REDIRECT, ENTITY, extras(), null, null));
		assertFalse(refused.getBoolean("booleanResult"));
		assertEquals(401, refused.getInt("ndb"));
		assertEquals(4165, refused.getInt("Lqz"));
		assertEquals("invalid_client", refused.getString("RhP"));
		assertNotNull(refused.getString("pob"));

		manager.dispose();
		assertThrows(InvalidInstanceException.class, () -> signIn(false));
	}
}
