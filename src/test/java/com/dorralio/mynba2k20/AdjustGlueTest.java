package com.dorralio.mynba2k20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.AdjustTestOptions;
import com.adjust.sdk.network.UtilNetworking;
import com.dorralio.stubs.AdjustServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdjustGlueTest {
	private AdjustServer server;

	/** A phone without Play services, whose Adjust SDK is pointed at the service stand-in. */
	static AdjustServer pointAdjustAtLoopback(StaticLibLoader game) throws Exception {
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		shadowOf(game.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		shadowOf(game.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE");
		AdjustServer server = new AdjustServer();
		AdjustTestOptions options = new AdjustTestOptions();
		options.context = game.getApplicationContext();
		options.teardown = true;
		options.baseUrl = server.url();
		options.gdprUrl = server.url();
		options.subscriptionUrl = server.url();
		Adjust.setTestOptions(options);
		final UtilNetworking.IConnectionOptions sdkOptions = AdjustFactory.getConnectionOptions();
		AdjustFactory.setConnectionOptions((connection, clientSdk) -> {
			sdkOptions.applyConnectionOptions(connection, clientSdk);
			connection.setSSLSocketFactory(server.trust());
		});
		return server;
	}

	/** The attribution bundles that reached the game, once there are as many as given. */
	static List<Bundle> attributions(int count) {
		Glue.until(() -> Glue.bundles(65).size() >= count);
		return Glue.bundles(65);
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	@Test
	public void sessionsAndEventsReachAdjustAndTheAttributionReachesTheGame() throws Exception {
		StaticLibLoader game = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		server = pointAdjustAtLoopback(game);
		AdjustGlue glue = new AdjustGlue();
		glue.onCreate(game, null, "a1b2c3d4e5f6", true, 1L, 2L, 3L, 4L, 5L);
		glue.onResume();

		Bundle attribution = attributions(1).get(0);
		assertEquals("Organic", attribution.getString("Adjust Network"));
		assertEquals("Organic::::::", attribution.getString("Adjust TrackerName"));
		Map<String, String> session = server.received("/session").get(0);
		assertEquals("a1b2c3d4e5f6", session.get("app_token"));
		assertEquals("sandbox", session.get("environment"));
		// The game's app secret (id 1) signs each package.
		assertTrue(session.get("authorization").startsWith("Signature secret_id=\"1\",signature="));

		glue.event("ev0001", 4.99, "USD");
		glue.event("ev0002", 1.5, "");
		Glue.until(() -> server.received("/event").size() >= 2);
		List<Map<String, String>> events = server.received("/event");
		assertEquals("ev0001", events.get(0).get("event_token"));
		assertEquals("4.99000", events.get(0).get("revenue"));
		assertEquals("USD", events.get(0).get("currency"));
		assertEquals("ev0002", events.get(1).get("event_token"));
		assertNull(events.get(1).get("revenue"));
		glue.onPause();
	}
}
