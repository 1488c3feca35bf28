package com.dorralio.mynba2k20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.dorralio.stubs.AccountNetwork;
import com.dorralio.stubs.AccountWebApi;
import com.dorralio.stubs.Browser;
import com.dorralio.stubs.NativeGame;
import com.dorralio.stubs.Tasks;
import com.ralverio.companionutil.CompanionUtilAuthorizationCodeData;
import com.ralverio.companionutil.CompanionUtilDummyActivity;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilSessionService;
import com.ralverio.companionutil.CompanionUtilSigninData;
import com.ralverio.companionutil.CompanionUtilStoreAccount;
import com.ralverio.companionutil.CompanionUtilStoreBaseUrl;
import com.ralverio.companionutil.CompanionUtilStoreInitialInfo;
import com.ralverio.companionutil.CompanionUtilStoreToken;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;
import com.draratro.snei.np.android.sso.client.SsoType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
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
		Tasks.reset();
		CompanionUtilStoreInitialInfo.getInstance().clear();
		CompanionUtilStoreToken.getInstance().clear();
		CompanionUtilStoreAccount.getInstance().clear();
		CompanionUtilStoreBaseUrl.getInstance().clear();
		game = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		glue = new CDSonyCompGlue();
	}

	/** The bundle 52 that reached the game at this index (oldest first). */
	private static Bundle bundle(int index) {
		List<NativeGame.Call> calls = NativeGame.calls("deliverBundle");
		return (Bundle) calls.get(index).args[1];
	}

	/** Runs the screens until the game has the next activity result, and hands it to the glue as the game does. */
	private void result() throws Exception {
		int seen = NativeGame.calls("onActivityResult").size();
		Tasks.run(game, () -> NativeGame.calls("onActivityResult").size() > seen);
		NativeGame.Call call = NativeGame.calls("onActivityResult").get(seen);
		glue.onActivityResult((Activity) call.args[0], (Integer) call.args[1], (Integer) call.args[2], (Intent) call.args[3]);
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
	public void signinWithoutNetworkOrCancelledInTheBrowserEndsWithItsCode() throws Exception {
		bind();
		NetworkInfo network = ((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(glue.signin());
		Tasks.run(game, () -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		result();
		Bundle signin = bundle(1);
		assertEquals(CDSonyCompGlue.REQUEST_SIGNIN, signin.getInt("requestCode"));
		assertEquals(3, signin.getInt("errorCode"));
		assertEquals(0x80F80801, signin.getInt("detailErrorCode"));
		assertEquals("", signin.getString("onlineID"));

		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		Browser.cancel = true;
		assertTrue(glue.signin());
		result();
		Bundle cancelled = bundle(2);
		assertEquals(CDSonyCompGlue.REQUEST_SIGNIN, cancelled.getInt("requestCode"));
		assertEquals(Activity.RESULT_CANCELED, cancelled.getInt("errorCode"));
		assertEquals("", cancelled.getString("onlineID"));
		assertEquals(false, glue.isSignedIn());
	}

	@Test
	public void signinBringsTheOnlineIdAndAccessToken() throws Exception {
		bind();
		List<ImageView> loading = new ArrayList<>();
		game.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) { }
			public void onActivityStarted(Activity activity) { }
			public void onActivityResumed(Activity activity) {
				ImageView view = activity.findViewById(R.id.com_ralverio_companionutil_id_phone_loading_image_view);
				if (view != null)
					loading.add(view);
			}
			public void onActivityPaused(Activity activity) { }
			public void onActivityStopped(Activity activity) { }
			public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
			public void onActivityDestroyed(Activity activity) { }
		});
		assertTrue(glue.signin());
		result();
		assertTrue(loading.get(0).getDrawable() != null);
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
		Tasks.run(game, () -> glue.getFriendsAsyncStatus() != CDSonyCompGlue.ASYNC_STATUS_PENDING);
		assertEquals(CDSonyCompGlue.ASYNC_STATUS_SUCCESS, glue.getFriendsAsyncStatus());
		assertTrue(glue.getFriendsRespondJSON().contains("\"onlineId\":\"Stand-in-Friend\""));

		AccountNetwork.forgetAll();
		glue.getFriends();
		Tasks.run(game, () -> glue.getFriendsAsyncStatus() != CDSonyCompGlue.ASYNC_STATUS_PENDING);
		assertEquals(CDSonyCompGlue.ASYNC_STATUS_FAILED, glue.getFriendsAsyncStatus());
		assertEquals(401, glue.mFriendsErrorStatusCode);
		assertEquals("2105858", glue.mFriendsErrorCode);
		assertEquals("Invalid access token", glue.mFriendsErrorMessage);
	}

	@Test
	public void signinAsAnotherUserSignsTheOtherUserIn() throws Exception {
		bind();
		glue.signin();
		result();
		Browser.signInId = AccountNetwork.OTHER_SIGN_IN_ID;
		assertTrue(glue.signinAsAnotherUser());
		result();
		Bundle other = bundle(2);
		assertEquals(CDSonyCompGlue.REQUEST_SIGNIN_AS_ANOTHER_USER, other.getInt("requestCode"));
		assertEquals(-1, other.getInt("errorCode"));
		assertEquals("Other-Player", other.getString("onlineID"));
		assertEquals(AccountNetwork.OTHER_USER_ID, AccountNetwork.userOf(other.getString("accessToken")));
	}

	/** Starts the companion library's own request screen as the manager starts its others, and reads its result. */
	private Object request(int requestCode) throws Exception {
		int seen = NativeGame.calls("onActivityResult").size();
		game.startActivityForResult(new Intent(game, CompanionUtilDummyActivity.class).putExtra("request_code", requestCode),
				CDSonyCompGlue.REQUEST_CODE_OFFSET + requestCode);
		Tasks.run(game, () -> NativeGame.calls("onActivityResult").size() > seen);
		NativeGame.Call call = NativeGame.calls("onActivityResult").get(seen);
		return glue.mCompanionManager.getResult((Integer) call.args[1], (Integer) call.args[2], (Intent) call.args[3]);
	}

	@Test
	public void transparentSigninAndAuthorizeBringTheirResults() throws Exception {
		bind();
		glue.signin();
		result();
		CompanionUtilSigninData silent = (CompanionUtilSigninData) request(263);
		assertEquals(-1, silent.getError());

		CompanionUtilStoreInitialInfo.getInstance().initialInfo.appServerInfo.clientId = "app-server";
		CompanionUtilAuthorizationCodeData code = (CompanionUtilAuthorizationCodeData) request(265);
		assertEquals(-1, code.getError());
		assertTrue(code.getAuthCode().length() > 0);
	}

	@Test
	public void changeSigninSsoTypeChangesHowTheNextSigninRuns() throws Exception {
		bind();
		glue.mCompanionManager.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE, 2);
		glue.signin();
		result();
		assertEquals(-1, bundle(1).getInt("errorCode"));
		assertEquals("Stand-in-Player", bundle(1).getString("onlineID"));
		assertEquals(SsoType.INAPP_WEBVIEW, CompanionUtilOAuthClient.INSTANCE.getSsoType());
		assertEquals(1, Browser.opened().size());

		glue.mCompanionManager.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE, 0);
		Browser.signInId = AccountNetwork.OTHER_SIGN_IN_ID;
		glue.signinAsAnotherUser();
		result();
		assertEquals(-1, bundle(2).getInt("errorCode"));
		assertEquals("Other-Player", bundle(2).getString("onlineID"));
		assertEquals(SsoType.WEB_BROWSER, CompanionUtilOAuthClient.INSTANCE.getSsoType());
	}

	@Test
	public void requestsBeforeTheirPrerequisitesFail() throws Exception {
		assertEquals(false, new CDSonyCompGlue() {
			{
				mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
			}
		}.signin());
		bind();
		NativeGame.Call bound = NativeGame.calls("onActivityResult").get(0);
		glue.onActivityResult(game, (Integer) bound.args[1], (Integer) bound.args[2], (Intent) bound.args[3]);
		assertEquals(false, bundle(1).getBoolean("initialInfoSet"));

		glue.getFriends();
		Tasks.run(game, () -> glue.getFriendsAsyncStatus() != CDSonyCompGlue.ASYNC_STATUS_PENDING);
		assertEquals(CDSonyCompGlue.ASYNC_STATUS_FAILED, glue.getFriendsAsyncStatus());
	}
}
