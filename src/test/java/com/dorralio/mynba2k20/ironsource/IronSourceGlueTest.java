package com.dorralio.mynba2k20.ironsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.dorralio.mynba2k20.StaticLibLoader;
import com.dorralio.stubs.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IronSourceGlueTest {
	private static List<Bundle> adEvents() {
		List<Bundle> bundles = new ArrayList<>();
		for (NativeGame.Call call : NativeGame.calls("deliverBundle"))
			if ((Integer) call.args[0] == 68)
				bundles.add((Bundle) call.args[1]);
		return bundles;
	}

	@Test
	public void anAdServiceWithNoFillReportsThroughChannel68() {
		StaticLibLoader activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		IronSourceGlue glue = new IronSourceGlue();
		glue.onCreate(activity, null);
		assertEquals("unknown", glue.getAdStatus("Main"));

		glue.setCustomID("player-7");
		glue.callConfigure("app-key", new String[] {"Main", "Bonus"});
		glue.onPause();
		glue.onResume();
		shadowOf(Looper.getMainLooper()).idle();

		// The load ends with no ad; then each configured placement is reported, not capped.
		List<Bundle> events = adEvents();
		assertEquals(3, events.size());
		assertEquals(IronSourceGlue.ANDROID_IRONSOURCE_REWARDED_AD_AVAILABILITY_CHANGE, events.get(0).getInt("action"));
		assertFalse(events.get(0).getBoolean("available"));
		assertEquals("Main", events.get(1).getString("placement"));
		assertEquals("Bonus", events.get(2).getString("placement"));
		assertTrue(events.get(2).getBoolean("available"));
		assertEquals("loading", glue.getAdStatus("Main"));

		glue.getPlacementAvailable("Main");
		assertEquals(IronSourceGlue.ANDROID_IRONSOURCE_PLACEMENT_AVAILABLE, adEvents().get(3).getInt("action"));

		assertEquals(1, glue.showAd("Main"));
		shadowOf(Looper.getMainLooper()).idle();
		events = adEvents();
		assertEquals(5, events.size());
		assertEquals(IronSourceGlue.ANDROID_IRONSOURCE_ACTION_FAILED, events.get(4).getInt("action"));
	}
}
