package com.dorralio.mynba2k20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dorralio.stubs.AccountNetwork;
import com.dorralio.stubs.AccountWebApi;
import com.dorralio.stubs.Browser;
import com.dorralio.stubs.NativeGame;
import com.ralverio.companionutil.CompanionUtilStoreAccount;
import com.ralverio.companionutil.CompanionUtilStoreBaseUrl;
import com.ralverio.companionutil.CompanionUtilStoreInitialInfo;
import com.ralverio.companionutil.CompanionUtilStoreToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CDSonyCompGlueTest {
	private StaticLibLoader game;
	private CDSonyCompGlue glue;

	@Before
	public void start() throws Exception {
		AccountWebApi.install();
		AccountNetwork.start();
		AccountNetwork.forgetAll();
		Browser.reset();
		CompanionUtilStoreInitialInfo.getInstance().clear();
		CompanionUtilStoreToken.getInstance().clear();
		CompanionUtilStoreAccount.getInstance().clear();
		CompanionUtilStoreBaseUrl.getInstance().clear();
		NativeGame.reset();
		game = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		glue = new CDSonyCompGlue();
	}

	/** The bundles 52 that reached the game, oldest first. */
	private static Bundle bundle(int index) {
		List<NativeGame.Call> calls = NativeGame.calls("deliverBundle");
		return (Bundle) calls.get(index).args[1];
	}

	/** Runs the screens until the game has the next activity result, and hands it to the glue as the game does. */
	private void result() throws Exception {
		int seen = NativeGame.calls("onActivityResult").size();
		run(() -> NativeGame.calls("onActivityResult").size() > seen);
		NativeGame.Call call = NativeGame.calls("onActivityResult").get(seen);
		glue.onActivityResult((Activity) call.args[0], (Integer) call.args[1], (Integer) call.args[2], (Intent) call.args[3]);
	}

	/** A started screen: the activity that started it (for a result) and the intent it was started with. */
	private static final class Screen {
		final Activity activity;
		final Activity caller;
		final Intent intent;
		final int requestCode;
		boolean forwarded;

		Screen(Activity activity, Activity caller, Intent intent, int requestCode) {
			this.activity = activity;
			this.caller = caller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	private final java.util.ArrayList<Screen> screens = new java.util.ArrayList<>();

	/**
	 * Turns the main thread as the phone does, until done: starts each activity that is started,
	 * passes a forwarded result on, and hands each finished activity's result to its caller.
	 */
	private void run(java.util.function.BooleanSupplier done) throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no result in 30 s");
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
			boolean started = false;
			for (boolean more = true; more;) {
				java.util.LinkedList<org.robolectric.shadows.ShadowActivity.IntentForResult> batch = new java.util.LinkedList<>();
				for (org.robolectric.shadows.ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null;) {
					shadowOf(app).getNextStartedActivity();
					batch.addFirst(next);
				}
				Screen source = screens.isEmpty() ? null : screens.get(screens.size() - 1);
				for (org.robolectric.shadows.ShadowActivity.IntentForResult next : batch) {
					Screen screen = new Screen(null, source == null ? game : source.activity, next.intent, next.requestCode);
					if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && source != null) {
						screen = new Screen(null, source.caller, source.intent, source.requestCode);
						source.forwarded = true;
					}
					Intent intent = next.intent;
					if (intent.getComponent() == null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData().getScheme().startsWith("http")) {
						String back = Browser.browse(intent.getDataString(), false);
						if (back == null)
							continue;
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(back)).addCategory(Intent.CATEGORY_BROWSABLE);
						screen = new Screen(null, null, intent, -1);
					}
					if (intent.getComponent() == null)
						intent.setComponent(new android.content.ComponentName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name));
					Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
					screens.add(new Screen(Robolectric.buildActivity(type, intent).setup().get(), screen.caller, screen.intent, screen.requestCode));
				}
				more = !batch.isEmpty();
				started |= more;
			}
			for (Screen screen : new java.util.ArrayList<>(screens))
				if (screen.activity.isFinishing()) {
					screens.remove(screen);
					if (screen.requestCode >= 0 && !screen.forwarded)
						shadowOf(screen.caller).callOnActivityResult(screen.requestCode, shadowOf(screen.activity).getResultCode(),
								shadowOf(screen.activity).getResultIntent());
				}
			if (!started)
				Thread.sleep(5);
		}
	}

	@Test
	public void bindSetsInitialInfoAndDestroyUnbinds() throws Exception {
		bind();
		Bundle bound = bundle(0);
		assertEquals(CDSonyCompGlue.REQUEST_BIND_SERVICE, bound.getInt("requestCode"));
		assertEquals(-1, bound.getInt("managerResult"));
		assertTrue(bound.getBoolean("initialInfoSet"));
		assertEquals(false, glue.isSignedIn());

		glue.onDestroy();
		result();
		result();
		assertEquals(CDSonyCompGlue.REQUEST_DISCONNECT, bundle(1).getInt("requestCode"));
		assertEquals(CDSonyCompGlue.REQUEST_UNBIND_SERVICE, bundle(2).getInt("requestCode"));
		assertEquals(-1, bundle(2).getInt("managerResult"));
	}

	/** The game starts the glue and hands it the bind result. */
	private void bind() throws Exception {
		glue.onCreate(game, null, false, "client", "secret");
		result();
	}

	@Test
	public void signinWithoutNetworkEndsWithNoNetwork() throws Exception {
		bind();
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(glue.signin());
		run(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		result();
		Bundle signin = bundle(1);
		assertEquals(CDSonyCompGlue.REQUEST_SIGNIN, signin.getInt("requestCode"));
		assertEquals(3, signin.getInt("errorCode"));
		assertEquals(0x80F80801, signin.getInt("detailErrorCode"));
		assertEquals("", signin.getString("onlineID"));
	}

	@Test
	public void signinBringsTheOnlineIdAndAccessToken() throws Exception {
		bind();
		assertTrue(glue.signin());
		result();
		Bundle signin = bundle(1);
		assertEquals(CDSonyCompGlue.REQUEST_SIGNIN, signin.getInt("requestCode"));
		assertEquals(-1, signin.getInt("errorCode"));
		assertEquals("Stand-in-Player", signin.getString("onlineID"));
		assertEquals(AccountNetwork.USER_ID, AccountNetwork.userOf(signin.getString("accessToken")));
		assertTrue(glue.isSignedIn());
	}

	@Test
	public void friendsComeThroughTheBaseUrlAndARefusedTokenFails() throws Exception {
		bind();
		glue.signin();
		result();
		glue.getFriends();
		run(() -> glue.getFriendsAsyncStatus() != CDSonyCompGlue.ASYNC_STATUS_PENDING);
		assertEquals(CDSonyCompGlue.ASYNC_STATUS_SUCCESS, glue.getFriendsAsyncStatus());
		assertTrue(glue.getFriendsRespondJSON().contains("\"onlineId\":\"Stand-in-Friend\""));

		AccountNetwork.forgetAll();
		glue.getFriends();
		run(() -> glue.getFriendsAsyncStatus() != CDSonyCompGlue.ASYNC_STATUS_PENDING);
		assertEquals(CDSonyCompGlue.ASYNC_STATUS_FAILED, glue.getFriendsAsyncStatus());
		assertEquals(401, glue.mFriendsErrorStatusCode);
		assertEquals("2105858", glue.mFriendsErrorCode);
		assertEquals("Invalid access token", glue.mFriendsErrorMessage);
	}
}
