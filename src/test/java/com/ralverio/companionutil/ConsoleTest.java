package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorralio.mynba2k20.CDSonyCompGlue;
import com.dorralio.mynba2k20.StaticLibLoader;
import com.dorralio.stubs.Console;
import com.dorralio.stubs.NativeGame;
import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The console jobs against the console stand-in: the first ones from StaticLibLoader through
 * CDSonyCompGlue.connectAndStartGame() with the screens tapped as a user would, the others through
 * the session service's commands.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Object[]> levels = new CopyOnWriteArrayList<>();
	private final List<Screen> screens = new ArrayList<>();
	private Console console;
	private CompanionUtilSessionService service;
	private CDSonyCompGlue glue;
	private int seen;

	/** An activity on the phone and the request code its result goes back with. */
	private static final class Screen {
		final ActivityController<? extends Activity> controller;
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	@Before
	public void setUp() throws Exception {
		console = Console.start();
		// the phone's system binds the session service for whoever asks
		service = Robolectric.setupService(CompanionUtilSessionService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CompanionUtilSessionService.class),
				service.onBind(new Intent(app, CompanionUtilSessionService.class)));
		service.registerCallback((level, object) -> levels.add(new Object[] {level, object}));
		// signed in to the account network (a job of its own)
		CompanionUtilStoreInitialInfo.getInstance().clear();
		CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
		token.accessToken = "token";
		CompanionUtilStoreToken.getInstance().setToken(token);
		CompanionUtilAccount account = new CompanionUtilAccount();
		account.accountId = "1234";
		account.mAccountId = "5678";
		account.onlineId = "player";
		CompanionUtilStoreAccount.getInstance().setAccount(account);
		CompanionUtilStoreAccount.getInstance().setPinCode("");
		CompanionUtilStoreAccount.getInstance().setPassCode("");
		CompanionUtilManager.setApplicationInfo(app);
	}

	@After
	public void tearDown() {
		service.serviceCommand(5, null);
		console.stop();
	}

	// ---- jobs from the game: the glue, the screens, bundle 52

	private void startGame() {
		seen = NativeGame.calls("deliverBundle").size();
		screens.add(new Screen(Robolectric.buildActivity(StaticLibLoader.class).setup(), 0));
		glue = new CDSonyCompGlue();
		glue.onCreate(top(), null, false, "client", "secret");
		result(514);
		glue.addToTitleIdList("CUSA00001_00");
		glue.connectAndStartGame();
	}

	private Activity top() {
		return screens.get(screens.size() - 1).controller.get();
	}

	/**
	 * Plays the phone until done: starts each activity that the top one starts, hands the result of
	 * a finished one back to its caller (to the game's glue at the bottom, as the game does), and
	 * lets the main looper's clock run with the real one.
	 */
	private void play(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out on " + top(), System.currentTimeMillis() < end);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			Activity top = top();
			Intent started = shadowOf(top).getNextStartedActivity();
			if (started != null) {
				org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
				int requestCode = forResult != null ? forResult.requestCode : -1;
				if ((started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
					requestCode = screens.remove(screens.size() - 1).requestCode;
				}
				screens.add(new Screen(Robolectric.buildActivity(activityClass(started), started).setup(), requestCode));
			} else if (top.isFinishing() && screens.size() > 1) {
				Screen done1 = screens.remove(screens.size() - 1);
				int resultCode = shadowOf(top).getResultCode();
				Intent data = shadowOf(top).getResultIntent();
				done1.controller.pause().stop().destroy();
				if (done1.requestCode >= 0) {
					shadowOf(top()).callOnActivityResult(done1.requestCode, resultCode, data);
					if (screens.size() == 1)
						glue.onActivityResult(top(), done1.requestCode, resultCode, data);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The bundle 52 that answers the request, once it has reached the game. */
	private Bundle result(int requestCode) {
		Bundle[] found = new Bundle[1];
		play(() -> {
			List<NativeGame.Call> calls = NativeGame.calls("deliverBundle");
			for (NativeGame.Call call : calls.subList(seen, calls.size())) {
				Bundle b = (Bundle) call.args[1];
				if ((int) call.args[0] == 52 && b.getInt("requestCode") == requestCode)
					found[0] = b;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private <T extends Activity> T await(Class<T> type) {
		play(() -> type.isInstance(top()));
		return type.cast(top());
	}

	private Dialog dialog() {
		play(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private View view(Activity activity, String name) {
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	private ListView pickList() {
		CompanionUtilDiscoveryActivity discovery = await(CompanionUtilDiscoveryActivity.class);
		ListView list = discovery.findViewById(R.id.listView);
		play(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	private void pickConsole() {
		ListView list = pickList();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	@Test
	public void discoveryListsTheConsoleAndCancelGivesErrorZero() {
		startGame();
		ListView list = pickList();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(console.name + "|Running|", text(row));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		Bundle b = result(511);
		assertEquals(0, b.getInt("errorCode"));
		assertFalse(b.containsKey("ip"));
	}

	private static String text(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder all = new StringBuilder();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				all.append(text(((android.view.ViewGroup) view).getChildAt(i))).append('|');
		return all.toString();
	}

	@Test
	public void connectLogInBootThenDisconnect() throws Exception {
		console.runningTitleId = "CUSA00002_00";
		startGame();
		pickConsole();

		Bundle b = result(511);
		assertEquals(-1, b.getInt("errorCode"));
		assertEquals("127.0.0.1", b.getString("ip"));
		assertEquals(console.name, b.getString("name"));
		assertEquals("Game", b.getString("runningAppName"));
		assertEquals("CUSA00001_00", b.getString("connectableGameNpTitleId"));
		assertEquals("CUSA00001_00", console.runningTitleId);
		console.await("LoginRequest 5678 ");
		console.await("CompanionInfo " + app.getPackageName());

		assertEquals(5, service.serviceCommand(0, null).length);
		glue.disconnect();
		assertEquals(-1, result(513).getInt("managerResult"));
		console.await("Bye");
		console.await("closed");
		assertEquals(0, service.serviceCommand(0, null).length);
	}

	@Test
	public void pinCodeRegistersTheDeviceAfterAWrongOne() throws Exception {
		console.pinCode = "12345678";
		startGame();
		pickConsole();
		CompanionUtilPinCodeActivity pin = await(CompanionUtilPinCodeActivity.class);
		enterPin(pin, "87654321");
		console.await("LoginRequest 5678 pin=87654321");
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		enterPin(pin, "12345678");

		assertEquals(-1, result(511).getInt("errorCode"));
		console.await("LoginRequest 5678 pin=12345678");
	}

	private void enterPin(CompanionUtilPinCodeActivity pin, String code) {
		play(() -> view(pin, "com_ralverio_companionutil_id_pincode_edit_text") != null);
		((EditText) view(pin, "com_ralverio_companionutil_id_pincode_edit_text")).setText(code);
		view(pin, "com_ralverio_companionutil_id_send_button").performClick();
	}

	@Test
	public void passCodeIsAskedAgainAfterAWrongOne() throws Exception {
		console.passCode = "1234";
		startGame();
		pickConsole();
		CompanionUtilPassCodeActivity pass = await(CompanionUtilPassCodeActivity.class);
		enterPassCode(pass, "4321");
		console.await("LoginRequest 5678 pin= pass=4321");
		play(() -> view(pass, "com_ralverio_companionutil_id_passcode_warning") != null
				&& view(pass, "com_ralverio_companionutil_id_passcode_warning").isShown());
		assertEquals("The pass code is wrong. Enter it again.",
				((TextView) view(pass, "com_ralverio_companionutil_id_passcode_warning")).getText().toString());
		enterPassCode(pass, "1234");

		assertEquals(-1, result(511).getInt("errorCode"));
		console.await("LoginRequest 5678 pin= pass=1234");
	}

	private void enterPassCode(CompanionUtilPassCodeActivity pass, String code) {
		play(() -> view(pass, "com_ralverio_companionutil_id_passcode_edit_text1") != null);
		for (int i = 0; i < 4; i++)
			((EditText) view(pass, "com_ralverio_companionutil_id_passcode_edit_text" + (i + 1))).setText(code.substring(i, i + 1));
	}

	@Test
	public void aConsoleAtRestIsWokenThenConnected() throws Exception {
		console.rest = true;
		startGame();
		pickConsole();

		assertEquals(-1, result(511).getInt("errorCode"));
		assertEquals("WAKEUP 5678", console.await("WAKEUP"));
	}

	@Test
	public void bootOverAnotherAppAsksFirst() throws Exception {
		console.confirmBoot = true;
		console.runningTitleId = "CUSA00002_00";
		startGame();
		pickConsole();
		Dialog confirm = dialog();
		assertTrue(text(confirm.getWindow().getDecorView()), text(confirm.getWindow().getDecorView()).contains("|Other Game|"));
		confirm.findViewById(R.id.dialog_permission_positive).performClick();

		assertEquals(-1, result(511).getInt("errorCode"));
		assertEquals("CUSA00001_00", console.runningTitleId);
	}

	@Test
	public void bootOverAnotherAppCanBeCancelled() throws Exception {
		console.confirmBoot = true;
		console.runningTitleId = "CUSA00002_00";
		startGame();
		pickConsole();
		dialog().findViewById(R.id.dialog_permission_negative).performClick();

		assertTrue(result(511).getInt("errorCode") != -1);
		assertFalse(console.await("BootDialogCancel2").endsWith("unknown"));
		assertEquals("CUSA00002_00", console.runningTitleId);
	}

	// ---- jobs through the session service's commands

	private Object level(int level) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (Object[] entry : levels)
				if ((int) entry[0] == level) {
					levels.remove(entry);
					return entry[1];
				}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no level " + level + " in " + levels.size() + " results");
	}

	/** Finds the console and logs in, as the connecting screen does. */
	private void connect() {
		levels.clear();
		service.serviceCommand(0x15, null);
		Map<String, Object> args = new ConcurrentHashMap<>();
		args.put("ServerData", level(9));
		service.serviceCommand(0x01, args);
		service.serviceCommand(0x03, args);
		assertEquals(0, ((CompanionUtilPacketLoginResult) level(0)).getResult());
	}

	@Test
	public void anonymousDiscoveryReportsTheConsole() {
		ArrayList<String> titles = new ArrayList<>();
		titles.add("CUSA00001_00");
		service.serviceCommand(0x1B, titles);

		CompanionUtilDiscoveryResult found = (CompanionUtilDiscoveryResult) level(14);
		assertEquals(-1, found.getError());
		CompanionUtilServerData server = found.mServerDataMap.values().iterator().next();
		assertEquals(console.name, server.getName());
		assertEquals(console.port(), server.getPort());
		assertEquals("CUSA00001_00", server.getConnectableGameNpTitleId());
	}

	@Test
	public void logoutAndStandby() throws Exception {
		connect();
		service.serviceCommand(0x17, null);
		assertEquals(0, ((CompanionUtilPacketLogoutResult) level(12)).getResult());
		console.await("LogoutRequest");
		service.serviceCommand(0x05, null); // the first session's close is heard before the second one starts
		level(8);

		connect();
		CompanionUtilServiceCommandStandby standby = new CompanionUtilServiceCommandStandby();
		int[] delivered = {0};
		standby.callbackDeliver = new CompanionUtilCallbackDeliver(result -> delivered[0] = result);
		service.serviceCommand(0x11, standby);
		assertEquals(0, ((CompanionUtilPacketStandbyResult) level(5)).getResult());
		level(8);
		assertTrue(console.rest);
		shadowOf(android.os.Looper.getMainLooper()).idle(); // the result is posted to the main thread
		assertEquals(-1, delivered[0]);
	}

	/** A service whose session loads debug settings, as the service's comment invites. */
	public static class DebugSessionService extends CompanionUtilSessionService {
		@Override
		public CompanionUtilDebugSetting loadDebugSettings() {
			return new CompanionUtilDebugSetting() {
				@Override
				public boolean isDebug() {
					return true;
				}
			};
		}
	}

	@Test
	public void aSessionWithDebugSettingsLogsIn() throws Exception {
		service.serviceCommand(5, null);
		service = Robolectric.setupService(DebugSessionService.class);
		service.onBind(new Intent(app, DebugSessionService.class));
		service.registerCallback((level, object) -> levels.add(new Object[] {level, object}));
		connect();
		console.await("CompanionInfo " + app.getPackageName());
	}

	@Test
	public void theServiceCanBeUnboundAgainAfterARebind() {
		Intent intent = new Intent(app, CompanionUtilSessionService.class);
		assertTrue(service.onUnbind(intent));
		service.onRebind(intent);
		service.onUnbind(intent);
		service.onRebind(intent);
	}

	@Test
	public void onScreenKeyboardBothWays() throws Exception {
		connect();
		service.serviceCommand(0x0B, null);
		assertEquals(0, ((CompanionUtilPacketOSKStartResult) level(2)).getResult());
		assertEquals(true, level(21));
		service.serviceCommand(0x0C, new CompanionUtilPacketOSKChangeStrings(0, 0, 5, 0, 5, "hello"));
		console.await("OSKChangeStrings hello");
		console.oskType("hello there");
		assertEquals("hello there", ((CompanionUtilPacketOSKChangeStrings) level(3)).getChangeStr());
		console.oskControl(1);
		assertEquals(1, ((CompanionUtilPacketOSKControl) level(4)).getOption());
		service.serviceCommand(0x0D, new CompanionUtilPacketOSKControl(2));
		console.await("OSKControl 2");
		assertEquals(false, level(21));
	}

	@Test
	public void statusReachesTheService() throws Exception {
		connect();
		assertEquals(1, ((CompanionUtilPacketHttpdStatus) level(6)).getStatusHttpd());
		service.serviceCommand(0x13, new CompanionUtilPacketRemoteControlStatus(3));
		assertEquals(3, ((CompanionUtilPacketScreenStatus) level(7)).getStatus());
		console.await("ClientStatus");
	}

	@Test
	public void aSilentConsoleEndsTheSession() throws Exception {
		console.silent = true;
		connect();
		// a minute without server status, then the next client status
		((StatusProcessor) service.mSession.serverStatusHandler).lastServerStatusTime -= 61000;
		service.serviceCommand(0x1E, null);
		level(8);
		assertEquals(0, service.serviceCommand(0, null).length);
	}

	@Test
	public void commentViewer() throws Exception {
		connect();
		service.serviceCommand(0x1F, new CompanionUtilPacketCommentViewerStartRequest());
		assertEquals(0, ((CompanionUtilPacketCommentViewerStartResult) level(15)).getResult());
		assertEquals(true, level(19));
		console.comment("fan", "nice", false);
		CompanionUtilPacketCommentViewerNewComment comment = (CompanionUtilPacketCommentViewerNewComment) level(16);
		assertEquals("fan", comment.userName);
		assertEquals("nice", comment.comment);
		console.comment("fan", "short", true);
		assertEquals("short", ((CompanionUtilPacketCommentViewerNewCommentHalf) level(17)).comment);
		console.commentEvent(5, 1);
		assertEquals(1, ((CompanionUtilPacketCommentViewerEvent) level(18)).getInfo());
		ByteBuffer event = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(16).putInt(48).putInt(5).putInt(0);
		service.serviceCommand(0x20, new CompanionUtilPacketCommentViewerEvent(event));
		console.await("CommentViewerEvent 5 0");
		service.serviceCommand(0x21, new CompanionUtilPacketCommentViewerSendComment("gg"));
		assertEquals("gg", ((CompanionUtilPacketCommentViewerNewComment) level(16)).comment);
	}
}
