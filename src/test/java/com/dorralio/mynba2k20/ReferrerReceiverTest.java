package com.dorralio.mynba2k20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dorralio.stubs.AdjustServer;
import com.dorralio.stubs.MixpanelServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
	private AdjustServer adjust;

	@After
	public void stopServer() {
		if (adjust != null)
			adjust.stop();
	}

	@Test
	public void theInstallReferrerReachesAdjustAndMixpanel() throws Exception {
		StaticLibLoader game = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		adjust = AdjustGlueTest.pointAdjustAtLoopback(game);
		MixpanelServer mixpanel = CDMixPanelGlueTest.pointMixpanelAtLoopback(game);
		AdjustGlue adjustGlue = new AdjustGlue();
		adjustGlue.onCreate(game, null, "a1b2c3d4e5f6", false, 0L, 0L, 0L, 0L, 0L);
		adjustGlue.onResume();
		assertEquals("Organic", AdjustGlueTest.attributions(1).get(0).getString("Adjust Network"));

		// The store's broadcast, to whichever receiver the manifest names for it.
		game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(game.getPackageName())
				.putExtra("referrer", "utm_source=spring_ads&utm_campaign=launch&utm_content=banner&utm_term=mvp"));
		shadowOf(Looper.getMainLooper()).idle();

		List<Bundle> attributions = AdjustGlueTest.attributions(2);
		assertEquals("spring_ads", attributions.get(1).getString("Adjust Network"));
		assertEquals("launch", attributions.get(1).getString("Adjust Campaign"));
		assertEquals("banner", attributions.get(1).getString("Adjust Adgroup"));
		assertEquals("mvp", attributions.get(1).getString("Adjust Creative"));
		assertEquals("production", adjust.received("/sdk_click").get(0).get("environment"));
		// Secret id 0: no app secret, so the packages go unsigned.
		assertNull(adjust.received("/sdk_click").get(0).get("authorization"));

		CDMixPanelGlue mixpanelGlue = new CDMixPanelGlue();
		mixpanelGlue.onCreate(game, null);
		mixpanelGlue.startSession("referrer-token");
		mixpanelGlue.trackEvent("Installed", null);
		mixpanelGlue.callFlush();
		JSONObject properties = CDMixPanelGlueTest.events(mixpanel, "referrer-token", "Installed").get(0).getJSONObject("properties");
		assertEquals("spring_ads", properties.getString("utm_source"));
		assertEquals("launch", properties.getString("utm_campaign"));
	}
}
