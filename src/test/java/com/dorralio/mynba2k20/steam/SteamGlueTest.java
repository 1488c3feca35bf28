package com.dorralio.mynba2k20.steam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NavUtils;

import com.dorralio.mynba2k20.StaticLibLoader;
import com.dorralio.stubs.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SteamGlueTest {
	@Test
	public void signInEndsWhenTheWebViewReachesTheRealm() {
		StaticLibLoader game = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		SteamGlue glue = new SteamGlue();
		glue.onCreate(game, null);

		glue.signin(false);
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(SteamGlue.REQUEST_CODE, started.requestCode);
		assertNotNull(game.getPackageManager().resolveActivity(started.intent, 0));

		SteamWebViewActivity steam = Robolectric.buildActivity(SteamWebViewActivity.class, started.intent).setup().get();
		assertEquals(StaticLibLoader.class.getName(), NavUtils.getParentActivityName(steam));
		Uri login = Uri.parse(shadowOf(steam.webView).getLastLoadedUrl());
		assertEquals("steamcommunity.com", login.getHost());
		assertEquals("checkid_setup", login.getQueryParameter("openid.mode"));
		assertEquals(SteamWebViewActivity.REALM, login.getQueryParameter("openid.realm"));

		String back = SteamWebViewActivity.REALM + "redirect?openid.mode=id_res";
		assertTrue(shadowOf(steam.webView).getWebViewClient().shouldOverrideUrlLoading(steam.webView, back));
		assertTrue(steam.isFinishing());

		// The result comes back to the game activity, which hands it to the game, which hands it on.
		shadowOf(game).receiveResult(started.intent, shadowOf(steam).getResultCode(), shadowOf(steam).getResultIntent());
		NativeGame.Call result = NativeGame.calls("onActivityResult").get(0);
		glue.onActivityResult((Activity) result.args[0], (Integer) result.args[1], (Integer) result.args[2], (Intent) result.args[3]);

		Bundle bundle = (Bundle) NativeGame.calls("deliverBundle").get(0).args[1];
		assertEquals(54, NativeGame.calls("deliverBundle").get(0).args[0]);
		assertEquals(SteamGlue.ACTION_ON_AUTHENTICATION_COMPLETE, bundle.getInt("action"));
		assertEquals(Activity.RESULT_OK, bundle.getInt("responseCode"));
		assertEquals(back, bundle.getString("url"));
	}
}
