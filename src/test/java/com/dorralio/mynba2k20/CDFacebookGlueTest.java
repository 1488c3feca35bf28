package com.dorralio.mynba2k20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dorralio.stubs.FacebookGraph;
import com.dorralio.stubs.NativeGame;
import com.dorralio.stubs.PhoneHttp;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CDFacebookGlueTest {
	private static List<String> delivered() {
		List<String> found = new ArrayList<>();
		for (NativeGame.Call call : NativeGame.calls())
			if (call.name.startsWith("deliver"))
				found.add(call.args[0] + "=" + call.args[1]);
		return found;
	}

	/** The Facebook activity that the SDK opened ends; its result goes the game's way. */
	private static Intent finishFacebookActivity(StaticLibLoader game, CDFacebookGlue glue, int resultCode, Bundle answer) {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
		Intent data = answer == null ? null : NativeProtocol.createProtocolResultIntent(started.intent, answer, null);
		shadowOf(game).receiveResult(started.intent, resultCode, data);
		NativeGame.Call result = NativeGame.calls("onActivityResult").get(NativeGame.calls("onActivityResult").size() - 1);
		glue.onActivityResult((Activity) result.args[0], (Integer) result.args[1], (Integer) result.args[2], (Intent) result.args[3]);
		return started.intent;
	}

	@Test
	public void loginTokenPermissionsRequestsAndEventsRelayWhatTheSdkAnswers() throws Exception {
		StaticLibLoader game = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		// A normal permission that the phone grants at install.
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// The phone has no Play services, so no advertising-id service to bind to.
		shadowOf(game.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		CDFacebookGlue glue = new CDFacebookGlue();
		glue.onCreate(game, null, "000000000000000");
		glue.onStart();
		glue.onResume();

		glue.authorize(true);
		assertEquals(List.of("6=Silent login, token is null or expired"), delivered());
		assertFalse(glue.isSessionValid());
		assertEquals("", glue.request("me"));

		glue.requestPermissions(new String[] {"user_friends"}, false);
		finishFacebookActivity(game, glue, Activity.RESULT_CANCELED, null);
		glue.joinRequestDialog("Play with me", "42", "match=3");
		Bundle sent = new Bundle();
		sent.putString("request", "request-1");
		Intent dialog = finishFacebookActivity(game, glue, Activity.RESULT_OK, sent);
		Bundle request = NativeProtocol.getMethodArgumentsFromIntent(dialog).getBundle("params");
		assertEquals("42", request.getString("to"));
		assertEquals("match=3", request.getString("data"));
		assertEquals(List.of("6=Silent login, token is null or expired", "28=false", "7=true"), delivered());

		// The SDK now holds a token, as after a login.
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "000000000000000", "user-1", List.of("public_profile", "user_friends"),
				null, null, new Date(System.currentTimeMillis() + 3600000), null, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(glue.isSessionValid());
		assertTrue(glue.hasPermission("USER_FRIENDS"));
		assertFalse(glue.hasPermission("email"));

		assertEquals("true", glue.logout());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("6=Silent login, token is null or expired", "28=false", "7=true", "1=fb-token", "3=true", "1=", "3=true"), delivered());
		assertFalse(glue.isSessionValid());

		glue.newLogger();
		Bundle level = new Bundle();
		level.putString("level", "3");
		glue.logEvent("level_reached", level);
		glue.logPurchase(4.99, null);
		glue.onPause();
		glue.onStop();
		// Unsent (the network holds only loopback), the events are kept for the next flush, in the
		// files of the context that the SDK was first started with.
		File store = new File(FacebookSdk.getApplicationContext().getFilesDir(), "AppEventsLogger.persistedevents");
		String kept = "";
		for (int i = 0; i < 400 && !(kept.contains("level_reached") && kept.contains("fb_mobile_purchase")); i++) {
			Thread.sleep(50);
			if (store.exists())
				kept = new String(Files.readAllBytes(store.toPath()), StandardCharsets.ISO_8859_1);
		}
		assertTrue(kept.contains("level_reached"));
		assertTrue(kept.contains("fb_mobile_purchase"));
		glue.onDestroy();
	}

	@Test
	public void anExpiredTokenIsNoSessionAndGrantsNothing() {
		StaticLibLoader game = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		shadowOf(game.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		CDFacebookGlue glue = new CDFacebookGlue();
		glue.onCreate(game, null, "000000000000000");
		AccessToken.setCurrentAccessToken(new AccessToken("old-token", "000000000000000", "user-1", List.of("user_friends"),
				null, null, new Date(System.currentTimeMillis() - 1000), null, null));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(glue.isSessionValid());
		assertFalse(glue.hasPermission("user_friends"));
		assertEquals("", glue.request("me"));
		glue.authorize(true);
		assertEquals("6=Silent login, token is null or expired", delivered().get(delivered().size() - 1));
		glue.onDestroy();
	}

	@Test
	public void graphRequestsAndTheDeferredAppLinkRelayWhatTheGraphServiceAnswers() throws Exception {
		// The SDK's GET sets a streaming mode, which only the phone's HTTP stack takes.
		PhoneHttp.install();
		FacebookGraph graph = new FacebookGraph("000000000000000");
		graph.deferAppLink("cd2k://join?team=east%20side&match=3");
		FacebookSdk.setFacebookDomain(graph.domain());
		try {
			StaticLibLoader game = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
			shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
			shadowOf(game.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
			CDFacebookGlue glue = new CDFacebookGlue();
			// onCreate fetches the deferred app link that the service keeps for the app.
			glue.onCreate(game, null, "000000000000000");
			for (int i = 0; i < 200 && delivered().isEmpty(); i++)
				Thread.sleep(50);
			assertEquals(List.of("69=team=east side&match=3"), delivered());

			String token = graph.signIn("1000001", "Stand-in Player");
			AccessToken.setCurrentAccessToken(new AccessToken(token, "000000000000000", "1000001", List.of("public_profile"),
					null, null, new Date(System.currentTimeMillis() + 3600000), null, null));
			Bundle fields = new Bundle();
			fields.putString("fields", "name");
			assertEquals("{\"name\":\"Stand-in Player\"}", glue.request("me", fields, "get", null));
			assertEquals("{\"id\":\"1000001\",\"name\":\"Stand-in Player\"}", glue.request("1000001"));
			// The service ends the session: it refuses the token, and the error body is relayed.
			graph.signOut("1000001");
			assertTrue(glue.request("me", new Bundle(), "GET", null).contains("\"code\":190"));
			glue.onDestroy();
		} finally {
			AccessToken.setCurrentAccessToken(null);
			FacebookSdk.setFacebookDomain("facebook.com");
			graph.stop();
		}
	}
}
