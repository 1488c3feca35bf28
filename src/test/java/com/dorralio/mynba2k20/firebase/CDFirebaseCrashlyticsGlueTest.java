package com.dorralio.mynba2k20.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.crashlytics.android.Crashlytics;
import com.dorralio.mynba2k20.StaticLibLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CDFirebaseCrashlyticsGlueTest {
	@Test
	public void keysLogAndUserReachCrashlyticsOnceInitialized() {
		StaticLibLoader activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		CDFirebaseCrashlyticsGlue glue = new CDFirebaseCrashlyticsGlue();
		glue.onCreate(activity, null);

		glue.AddCustomKey("early", "dropped");
		assertNull(Crashlytics.getInstance());

		glue.InitializeCrashlytics();
		glue.AddCustomKey("mode", "career");
		glue.AddToLogBuffer("menu opened");
		glue.AddToLogBuffer("game started");
		glue.SetCrashlyticsUserIdentifier("player-7");

		Crashlytics crashlytics = Crashlytics.getInstance();
		assertEquals(Map.of("mode", "career"), crashlytics.keys);
		assertEquals(List.of("menu opened", "game started"), crashlytics.log);
		assertEquals("player-7", crashlytics.userIdentifier);
	}
}
