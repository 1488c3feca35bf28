package com.dorralio.mynba2k20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.dorralio.stubs.MixpanelServer;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CDMixPanelGlueTest {
	/** Points the Mixpanel SDK at the service stand-in, through the settings that it reads. */
	static MixpanelServer pointMixpanelAtLoopback(StaticLibLoader game) throws Exception {
		MixpanelServer server = MixpanelServer.shared();
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		ApplicationInfo info = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo;
		if (info.metaData == null)
			info.metaData = new Bundle();
		info.metaData.putString("com.mixpanel.android.MPConfig.EventsEndpoint", server.endpoint("track"));
		info.metaData.putString("com.mixpanel.android.MPConfig.PeopleEndpoint", server.endpoint("engage"));
		info.metaData.putString("com.mixpanel.android.MPConfig.GroupsEndpoint", server.endpoint("groups"));
		info.metaData.putString("com.mixpanel.android.MPConfig.DecideEndpoint", server.endpoint("decide"));
		info.metaData.putBoolean("com.mixpanel.android.MPConfig.DisableViewCrawler", true);
		// The SDK keeps the referrer store of the first app it met in a static; a phone has one app per process.
		ReflectionHelpers.setStaticField(MixpanelAPI.class, "sReferrerPrefs", null);
		return server;
	}

	/** The events of this project and name that reached the service, waiting up to 20 s for the first. */
	static List<JSONObject> events(MixpanelServer server, String token, String name) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		for (int i = 0; i < 400 && found.isEmpty(); i++) {
			for (JSONObject event : server.events())
				if (event.getString("event").equals(name) && event.getJSONObject("properties").getString("token").equals(token))
					found.add(event);
			if (found.isEmpty())
				Thread.sleep(50);
		}
		return found;
	}

	/** The people update of this profile that does this operation on this property. */
	static JSONObject update(MixpanelServer server, String distinctId, String operation, String property) throws Exception {
		for (int i = 0; i < 400; i++, Thread.sleep(50))
			for (JSONObject update : server.people())
				if (update.optString("$distinct_id").equals(distinctId) && update.has(operation) && update.getJSONObject(operation).has(property))
					return update.getJSONObject(operation);
		throw new AssertionError("no " + operation + " of " + property + " for " + distinctId);
	}

	@Test
	public void eventsPropertiesPurchasesAndProfilesReachMixpanel() throws Exception {
		StaticLibLoader game = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		MixpanelServer server = pointMixpanelAtLoopback(game);
		CDMixPanelGlue glue = new CDMixPanelGlue();
		glue.onCreate(game, null);
		glue.addCustomDimension(1, "Difficulty", "Pro");
		glue.trackEvent("Before session", null);
		assertFalse(glue.isSessionIntegrated());

		glue.startSession("project-token");
		assertTrue(glue.isSessionIntegrated());
		glue.onStart(game);
		glue.onResume();
		glue.registerSuperProperties("project-token", "Account", "account-9");
		glue.setPlayerID("player-7");
		glue.setCustomDimension(1, "AllStar");
		glue.timeEvent("Match");
		Bundle match = new Bundle();
		match.putInt("score", 98);
		glue.trackEvent("Match", match);
		Bundle coins = new Bundle();
		coins.putString("sku", "coins");
		glue.trackPurchase(4.99, coins);
		glue.setProfileString("Team", "Blue");
		glue.setProfileValue("Level", 12);
		glue.setPushNotificationID("fcm-token");
		glue.callFlush();

		JSONObject properties = events(server, "project-token", "Match").get(0).getJSONObject("properties");
		assertEquals("project-token", properties.getString("token"));
		assertEquals("98", properties.getString("score"));
		assertEquals("AllStar", properties.getString("Difficulty"));
		assertEquals("account-9", properties.getString("Account"));
		assertEquals("player-7", properties.getString("distinct_id"));
		assertTrue(properties.getBoolean("Session"));
		assertTrue(properties.has("$duration"));
		assertEquals("Blue", update(server, "player-7", "$set", "Team").getString("Team"));
		assertEquals(12, update(server, "player-7", "$set", "Level").getInt("Level"));
		JSONObject charge = update(server, "player-7", "$append", "$transactions").getJSONObject("$transactions");
		assertEquals(4.99, charge.getDouble("$amount"), 0);
		assertEquals("coins", charge.getString("sku"));
		assertEquals("fcm-token", update(server, "player-7", "$union", "$android_devices").getJSONArray("$android_devices").getString(0));

		glue.onPause();
		glue.onStop();
		assertTrue(events(server, "project-token", "$app_open").get(0).getJSONObject("properties").has("$duration"));
		for (JSONObject event : server.events())
			assertFalse(event.getString("event").equals("Before session"));
	}

	@Test
	public void aPushCampaignThatOpenedTheGameIsReportedOnceAfterThePlayerIsKnown() throws Exception {
		// The intent of a tapped push notification (CDFCMService), which starts the game.
		Intent tapped = new Intent(RuntimeEnvironment.getApplication(), StaticLibLoader.class)
				.putExtra("mp_campaign_id", "12").putExtra("mp_message_id", "34");
		StaticLibLoader game = Robolectric.buildActivity(StaticLibLoader.class, tapped).setup().get();
		MixpanelServer server = pointMixpanelAtLoopback(game);
		CDMixPanelGlue glue = new CDMixPanelGlue();
		glue.onCreate(game, null);
		glue.onResume();
		glue.startSession("campaign-token");
		glue.trackEvent("Menu", null);
		glue.setPlayerID("player-8");
		glue.trackEvent("Match", null);
		glue.trackEvent("Match", null);
		glue.callFlush();

		events(server, "campaign-token", "Match");
		List<JSONObject> received = events(server, "campaign-token", "$campaign_received");
		assertEquals(1, received.size());
		JSONObject campaign = received.get(0).getJSONObject("properties");
		assertEquals(12, campaign.getInt("campaign_id"));
		assertEquals(34, campaign.getInt("message_id"));
		assertEquals("player-8", campaign.getString("distinct_id"));
	}
}
