package com.dorralio.mynba2k20;

import static com.dorralio.mynba2k20.Glue.bundles;
import static com.dorralio.mynba2k20.Glue.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.dorralio.stubs.NativeGame;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

/** What the game asks the phone (system values, its private store) and the text it has drawn. */
@RunWith(RobolectricTestRunner.class)
public class GlueQueriesTest {
	private ActivityController<StaticLibLoader> controller;
	private StaticLibLoader game;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(StaticLibLoader.class).setup();
		game = controller.get();
	}

	@Test
	public void systemValuesComeFromThePhone() throws Exception {
		DisplayMetrics metrics = new DisplayMetrics();
		game.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		assertEquals(metrics.widthPixels, game.getSystemInt(game.ANDROID_INT_DISPLAY_WIDTH));
		assertEquals(metrics.heightPixels, game.getSystemInt(game.ANDROID_INT_DISPLAY_HEIGHT));
		assertEquals(35, game.getSystemInt(game.ANDROID_INT_SDK_VERSION));
		assertEquals(BuildConfig.VERSION_CODE, game.getSystemInt(game.ANDROID_INT_VERSION_CODE));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getSystemInt(game.ANDROID_INT_SCREEN_ORIENTATION));
		assertEquals(-1, game.getSystemInt(99));
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 3L << 30;
		memory.totalMem = 4L << 30;
		shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(3072, game.getSystemInt(game.ANDROID_INT_RAM_AVAILABLE));
		assertEquals(4L << 30, game.getSystemLong(game.ANDROID_LONG_TOTAL_KERNEL_MEMORY));

		assertEquals("com.dorralio.mynba2k20", game.getSystemString(game.ANDROID_STR_PACKAGE_NAME));
		assertEquals(BuildConfig.VERSION_NAME, game.getSystemString(game.ANDROID_STR_APP_VERSION));
		assertEquals("arm64-v8a", game.getSystemString(game.ANDROID_STR_CPU_ABI));
		assertEquals(game.getFilesDir().getAbsolutePath(), game.getSystemString(game.ANDROID_STR_INTERNAL_PATH));
		assertEquals(game.getFilesDir().getAbsolutePath(), game.getInternalPath());
		assertEquals(game.getExternalFilesDir(null).getAbsolutePath(), game.getExternalPath());
		assertNotEquals(game.getSystemString(game.ANDROID_STR_RANDOM_UUID), game.getSystemString(game.ANDROID_STR_RANDOM_UUID));

		assertTrue(game.getSystemBool(game.ANDROID_BOOL_IS_FIRST_RUN));
		assertFalse(game.getSystemBool(game.ANDROID_BOOL_IS_FIRST_RUN));
		game.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		assertEquals(metrics.ydpi, game.getSystemFloat(game.ANDROID_FLOAT_YDPI), 0.01f);

		FeatureInfo sensor = new FeatureInfo();
		sensor.name = "android.hardware.sensor.accelerometer";
		FeatureInfo gles = new FeatureInfo();
		gles.reqGlEsVersion = 0x00030002;
		shadowOf(game.getPackageManager()).addSystemAvailableFeature(sensor);
		shadowOf(game.getPackageManager()).addSystemAvailableFeature(gles);
		JSONArray features = new JSONArray(game.getSystemFeaturesJSON());
		assertEquals(2, features.length());
		for (int i = 0; i < 2; i++) {
			boolean named = features.getJSONObject(i).getString("name").equals(sensor.name);
			assertEquals(named ? 0 : 0x00030002, features.getJSONObject(i).getInt("GLESversion"));
			assertTrue(named || features.getJSONObject(i).getString("name").isEmpty());
		}

		assertTrue(game.getActivityInfo("com.dorralio.mynba2k20"));
		assertFalse(game.getActivityInfo("com.example.absent"));
		assertFalse(game.getIPAddress().contains("127.0.0.1"));
	}

	@Test
	public void networkStateComesFromThePhone() {
		ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(game.isNetworkAvailable());
		assertTrue(game.isUsingWiFi());

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(game.getSystemBool(game.ANDROID_BOOL_NETWORK_AVAIL));
		assertFalse(game.isUsingWiFi());

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(game.isNetworkAvailable());
		assertFalse(game.isUsingWiFi());
	}

	@Test
	public void aValuePutIsReadBackAfterTheActivityIsRecreated() {
		assertFalse(game.hasSharedPref("coins"));
		game.putSharedPrefInt("coins", 250);
		game.putSharedPrefString("team", "Hawks");

		StaticLibLoader again = controller.recreate().get();

		assertTrue(again != game);
		assertTrue(again.hasSharedPref("coins"));
		assertEquals(250, again.getSharedPrefInt("coins", 0));
		assertEquals("Hawks", again.getSharedPrefString("team", ""));
		assertEquals(7, again.getSharedPrefInt("absent", 7));
		assertEquals("none", again.getSharedPrefString("absent", "none"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textIsDrawnMeasuredAndWrapped() {
		String text = "wrap this text";
		float[] full = game.textAsBitmapDimensions(text, 20, 0, false, false, -1, true, false);
		float[] twoWords = game.textAsBitmapDimensions(text, 20, 0, false, false, 10, false, false);
		float[] twoWordsAndSpace = game.textAsBitmapDimensions(text, 20, 0, false, false, 10, true, false);
		float[] upToTe = game.textAsBitmapDimensions(text, 20, 0, false, false, 12, true, false);
		assertTrue(full[0] > upToTe[0] && upToTe[0] > twoWordsAndSpace[0] && twoWordsAndSpace[0] > twoWords[0] && twoWords[0] > 0);
		assertTrue(full[1] > 0 && full[1] <= 20);
		assertEquals(full[1], full[3] - full[2], 0.001f);

		// Overflowing inside "text": the word is carried to the next line with the space before it.
		assertEquals(10, game.calculateWrapLength(text, -1, 20, 0, false, false, upToTe[0], true, true, false, false));
		assertEquals(9, game.calculateWrapLength(text, -1, 20, 0, false, false, upToTe[0], true, false, false, false));
		assertEquals(12, game.calculateWrapLength(text, -1, 20, 0, false, false, upToTe[0], false, false, false, false));
		assertEquals(text.length(), game.calculateWrapLength(text, -1, 20, 0, false, false, full[0] + 1, true, true, false, false));
		assertEquals(4, game.calculateWrapLength(text, 4, 20, 0, false, false, full[0] + 1, true, true, false, false));

		int width = (int) Math.ceil(full[0]) + 2, height = 24;
		int[] argb = game.textAsBitmap(text, 20, 255, 255, 0, 0, 0, true, false, width, height, 0, 0);
		assertEquals(width, argb[0]);
		assertEquals(height, argb[1]);
		assertEquals(width * height + 2, argb.length);
		int red = 0;
		for (int i = 2; i < argb.length; i++)
			if (Color.alpha(argb[i]) == 255 && Color.red(argb[i]) > 200 && Color.green(argb[i]) < 50)
				red++;
		assertTrue(red > 20);

		byte[] grey = game.textAsGreyBitmap(text, 20, 255, 0, 0, 0, 2, false, true, width, height, 0, 0);
		assertEquals(width * height, grey.length);
		int covered = 0;
		for (byte alpha : grey)
			if ((alpha & 0xff) > 128)
				covered++;
		assertTrue(covered > 20);
	}

	@Test
	public void accelerometerEventsReachNativeWhileEnabled() {
		SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);

		game.createAccelerometerInstance(true);
		assertTrue(shadowOf(sensors).hasListener(game, accelerometer));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(accelerometer).setTimestamp(123456789L).setValues(new float[] {0.5f, 9.8f, -1.25f}).build());
		game.disableAccelerometer();
		assertFalse(shadowOf(sensors).hasListener(game));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(accelerometer).setTimestamp(2L).setValues(new float[] {1, 1, 1}).build());

		List<NativeGame.Call> events = NativeGame.calls("onSensorChanged");
		assertEquals(1, events.size());
		assertArrayEquals(new Object[] {Sensor.TYPE_ACCELEROMETER, 123456789L, 0.5f, 9.8f, -1.25f,
			game.getWindowManager().getDefaultDisplay().getRotation()}, events.get(0).args);

		game.enableAccelerometer(false);
		assertTrue(shadowOf(sensors).hasListener(game, accelerometer));
	}

	@Test
	public void advertisingIdsAreDelivered() {
		// This phone has no Play services: the client's answer is an error.
		game.googleAdvertisingIDFetch();
		until(() -> bundles(66).size() == 1);
		assertTrue(bundles(66).get(0).getBoolean("error"));
		assertFalse(bundles(66).get(0).containsKey("id"));

		game.amazonAdvertisingIDFetch();
		until(() -> bundles(66).size() == 2);
		assertTrue(bundles(66).get(1).getBoolean("error"));

		ContentResolver settings = game.getContentResolver();
		Settings.Secure.putString(settings, "advertising_id", "df07c7dc-cea7-4a89-b328-810ff5acb15d");
		Settings.Secure.putInt(settings, "limit_ad_tracking", 1);
		game.amazonAdvertisingIDFetch();
		until(() -> bundles(66).size() == 3);
		Bundle amazon = bundles(66).get(2);
		assertFalse(amazon.getBoolean("error"));
		assertEquals("df07c7dc-cea7-4a89-b328-810ff5acb15d", amazon.getString("id"));
		assertTrue(amazon.getBoolean("limit"));
	}
}
