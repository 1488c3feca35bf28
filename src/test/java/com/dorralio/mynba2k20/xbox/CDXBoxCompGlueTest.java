package com.dorralio.mynba2k20.xbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dorralio.mynba2k20.StaticLibLoader;
import com.dorralio.stubs.NativeGame;
import com.dorralio.stubs.XboxConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CDXBoxCompGlueTest {
	static final int TITLE = 0x2A1B3C4D;

	@Test
	public void signedInUserFindsTheConsoleAndTalksToTheTitle() throws Exception {
		System.setProperty("xbox.discovery", "127.0.0.1");
		try (XboxConsole console = new XboxConsole(5050, "FD00112233445566", "Living room")) {
			StaticLibLoader activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
			CDXBoxCompGlue glue = new CDXBoxCompGlue();
			glue.onCreate(activity, null, TITLE, "XDKS.1", "000000004C12AE6F", "MBI_SSL");
			glue.onStart();

			assertTrue(glue.signIn());
			answer(activity, glue);
			Bundle signedIn = await(1, 1);
			assertTrue(signedIn.getBoolean("isAuthenticated"));
			assertEquals(Activity.RESULT_OK, signedIn.getInt("responseCode"));
			glue.getAuthInfo();
			Bundle auth = await(2, 1);
		assertTrue(auth.getString("authTicket").length() > 0);
		assertEquals("XDKS.1", auth.getString("sandboxId"));
		assertEquals("000000004C12AE6F", auth.getString("clientId"));
			glue.getToken(glue.getXLiveAudienceUri(), false);
			assertTrue(await(3, 1).getString("authorization").startsWith("XBL3.0 x="));

			glue.startDiscovery();
			await(5, 1);
			Bundle found = await(4, 1);
			assertEquals("Living room", found.getString("name"));
			assertEquals(1, found.getInt("status"));
			assertTrue(glue.connectUsingHost(found.getString("host")));
			assertEquals(1, await(6, 1).getInt("state"));
			assertEquals(2, await(6, 2).getInt("state"));
			glue.launchGame(TITLE, "9NBLGGH4R315");
			assertEquals(TITLE, await(7, 1).getInt("titleId"));
			glue.startChannel(1);
			assertTrue(await(9, 1).getBoolean("success"));
			glue.sendMessage("{\"score\":12}");
			assertEquals("{\"score\":12}", await(8, 1).getString("text"));
			glue.stopChannel();
			glue.sendMessage("{\"score\":13}");
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, bundles(8).size());

			assertTrue(glue.signOut());
			answer(activity, glue);
			assertFalse(await(1, 2).getBoolean("isAuthenticated"));
			glue.getAuthInfo();
			assertFalse(await(2, 2).getBoolean("success"));
			glue.onStop();
			glue.onDestroy();
		} finally {
			System.clearProperty("xbox.discovery");
		}
	}

	@Test
	public void consoleTakesOnlySignedInUsersAndChannelsToTheRunningTitle() throws Exception {
		System.setProperty("xbox.discovery", "127.0.0.1");
		try (XboxConsole console = new XboxConsole(5050, "FD00112233445566", "Living room")) {
			StaticLibLoader activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
			CDXBoxCompGlue glue = new CDXBoxCompGlue();
			glue.onCreate(activity, null, TITLE, "XDKS.1", "000000004C12AE6F", "MBI_SSL");
			glue.onStart();
			glue.getToken(glue.getXLiveAudienceUri(), false);
			assertFalse(await(3, 1).getBoolean("success"));
			glue.startDiscovery();
			await(5, 1);
			assertFalse(await(4, 1).getBoolean("success"));
			assertTrue(glue.connectUsingHost("127.0.0.1"));
			assertEquals(3, await(6, 2).getInt("state"));

			glue.signIn();
			answer(activity, glue);
			assertTrue(glue.connectUsingHost("127.0.0.1"));
			assertEquals(2, await(6, 4).getInt("state"));
			glue.startChannel(1);
			assertFalse(await(9, 1).getBoolean("success"));
			glue.onStop();
			glue.onDestroy();
		} finally {
			System.clearProperty("xbox.discovery");
		}
	}

	/** The phone runs the sign-in activity that the glue started, and the game hands its result to the glue. */
	private static void answer(StaticLibLoader activity, CDXBoxCompGlue glue) {
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		CDXBoxAuthActivity auth = Robolectric.buildActivity(CDXBoxAuthActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(auth.isFinishing());
		glue.onActivityResult(activity, 28928, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
	}

	private static Bundle await(int action, int nth) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Bundle> sent = bundles(action);
			if (sent.size() >= nth)
				return sent.get(nth - 1);
			Thread.sleep(20);
		}
		fail("no bundle with action " + action);
		return null;
	}

	private static List<Bundle> bundles(int action) {
		List<Bundle> found = new ArrayList<>();
		for (NativeGame.Call call : NativeGame.calls("deliverBundle"))
			if (call.args[0].equals(53) && ((Bundle) call.args[1]).getInt("action") == action)
				found.add((Bundle) call.args[1]);
		return found;
	}
}
