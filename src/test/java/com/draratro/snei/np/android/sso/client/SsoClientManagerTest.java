package com.draratro.snei.np.android.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.dorralio.mynba2k20.StaticLibLoader;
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

	static Bundle extras() {
		Bundle queries = new Bundle();
		queries.putString("ui", "pr");
		queries.putString("noEVBlock", "true");
		Bundle extras = new Bundle();
		extras.putBundle("3OC", queries);
		return extras;
	}

	static <V> V result(AccountManagerFuture<V> future) throws Exception {
		Browser.run(future::isDone);
		return future.getResult();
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
	}
}
