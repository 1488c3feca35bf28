package com.dorralio.mynba2k20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dorralio.stubs.NativeGame;
import com.dorralio.stubs.PlayServices;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CDGooglePlusGlueTest {
	@Test
	public void playerSignsInEarnsAchievementsAndSignsOut() {
		StaticLibLoader activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		PlayServices.install(activity);
		CDGooglePlusGlue glue = new CDGooglePlusGlue();
		glue.onCreate(activity, null);
		glue.onStart();
		glue.initGlue();

		assertTrue(glue.signIn(false));
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", screen.getAction());
		glue.onActivityResult(activity, CDGooglePlusGlue.REQUEST_CODE_SIGN_IN, Activity.RESULT_OK, PlayServices.signIn(activity, "g1001", "Player One"));
		idle();
		Bundle player = (Bundle) NativeGame.calls("deliverObject").get(0).args[1];
		assertEquals("Player One", player.getString("displayName"));
		assertEquals("g1001", player.getString("playerId"));
		assertTrue(glue.signIn(true));
		idle();
		assertEquals(2, delivered(37).size());

		glue.unlockAchievement("CgkI_first_win");
		glue.incrementAchievement("CgkI_ten_wins", 3);
		idle();
		assertEquals(List.of("CgkI_first_win", "CgkI_ten_wins"), delivered(42));
		glue.loadAchievements(false);
		idle();
		List<Object> achievements = delivered(40);
		assertEquals(3, achievements.size());
		assertEquals(0, ((Bundle) achievements.get(0)).getInt("state"));
		assertEquals(3, ((Bundle) achievements.get(1)).getInt("currentSteps"));
		assertEquals(10, ((Bundle) achievements.get(1)).getInt("totalSteps"));
		assertEquals(List.of(0L), delivered(41));

		glue.submitLeaderboardScore("CgkI_top_scores", 4200);
		glue.showAchievements();
		glue.showLeaderboards();
		glue.showLeaderboard("CgkI_top_scores");
		idle();
		List<String> screens = new ArrayList<>();
		for (Intent shown; (shown = shadowOf(activity).getNextStartedActivity()) != null; )
			if (shown.getAction().startsWith("com.google.android.gms.games."))
				screens.add(0, shown.getAction());
		assertEquals(List.of("com.google.android.gms.games.VIEW_ACHIEVEMENTS", "com.google.android.gms.games.VIEW_LEADERBOARDS",
			"com.google.android.gms.games.VIEW_LEADERBOARD_SCORES"), screens);

		glue.loadInvitablePlayers();
		assertEquals(List.of(true), delivered(44));
		glue.signOut();
		idle();
		assertEquals(List.of(true), delivered(50));
		glue.loadAchievements(false);
		idle();
		assertEquals(-1L, delivered(40).get(3));
	}

	@Test
	public void cancelledLoginStopsSilentLoginsUntilTheUserAsks() {
		StaticLibLoader activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		PlayServices.install(activity);
		CDGooglePlusGlue glue = new CDGooglePlusGlue();
		glue.onCreate(activity, null);
		glue.initGlue();

		glue.onActivityResult(activity, CDGooglePlusGlue.REQUEST_CODE_RESOLVE_ERR, Activity.RESULT_CANCELED, null);
		assertEquals(List.of(true), delivered(51));
		CDGooglePlusGlue next = new CDGooglePlusGlue();
		next.onCreate(activity, null);
		next.initGlue();
		assertFalse(next.signIn(true));
		assertTrue(next.signIn(false));
		next.onActivityResult(activity, CDGooglePlusGlue.REQUEST_CODE_SIGN_IN, Activity.RESULT_CANCELED,
			new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.CANCELED)));
		assertEquals(List.of(true, true), delivered(51));
		next.onActivityResult(activity, CDGooglePlusGlue.REQUEST_CODE_SIGN_IN, Activity.RESULT_OK,
			new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.INTERNAL_ERROR)));
		assertEquals(List.of("Code: 8"), delivered(39));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Object> delivered(int which) {
		List<Object> values = new ArrayList<>();
		for (NativeGame.Call call : NativeGame.calls())
			if (call.name.startsWith("deliver") && call.args[0].equals(which))
				values.add(call.args[1]);
		return values;
	}
}
