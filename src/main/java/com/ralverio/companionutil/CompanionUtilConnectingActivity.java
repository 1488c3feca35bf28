/*
 * Runs one connection attempt to a server for its caller and returns the outcome through
 * setResult. It binds the session service, can rediscover the server, logs in (sending PIN or pass
 * code prompts to child activities) and then asks for an app boot. Service callbacks arrive in
 * onResultReady and are reposted to MyHandler, whose handleMessage sends each one to the handler
 * method for the current step; the same handler also delivers the delayed timeout messages. mState
 * gates each step, and mServerData, mTitleIdList and the obstruction fields carry data from one
 * step to the next. finishResult is the exit path used here; it sets STATE_EXIT once, so later
 * messages, dialogs and finish calls do nothing more.
 */
package com.ralverio.companionutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class CompanionUtilConnectingActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback
{
	public static final String TAG = CompanionUtilConnectingActivity.class.getSimpleName();

	/**
	 * The steps run DISCOVERY, then GAME_BOOT (login sent), then DIALOG_OPEN (code prompt),
	 * GAME_BOOT again, GAME_BOOT2 (boot request sent) and STAY (boot accepted, waiting out the
	 * minimum display time). STATE_LOGIN marks a discovery-time login failure shown in a dialog,
	 * and STATE_EXIT is terminal. mState defaults to 0, which equals STATE_DISCOVERY before
	 * discovery() runs.
	 */
	private static final int STATE_DISCOVERY = 0;
	private static final int STATE_LOGIN = 1;
	private static final int STATE_GAME_BOOT = 2;
	private static final int STATE_DIALOG_OPEN = 3;
	private static final int STATE_GAME_BOOT2 = 4;
	private static final int STATE_STAY = 5;
	private static final int STATE_EXIT = -1;

	/**
	 * These are private message codes for MyHandler. They are separate from the what codes that
	 * onResultReady receives from the service, which that method maps onto them.
	 */
	private static final int MSG_WHAT_SESSION_SERVICE_LOGIN = 1;
	private static final int MSG_WHAT_SESSION_SERVICE_START_GAME = 2;
	private static final int MSG_WHAT_FAIL_GAME_BOOT = 3;
	private static final int MSG_WHAT_FAIL_DISCOVERY = 4;
	private static final int MSG_WHAT_FAIL_GAME_BOOT2 = 5;
	private static final int MSG_WHAT_FAIL_LOGIN = 6;
	private static final int MSG_WHAT_LOGIN_COMMAND_IS_RUNNING = 7;
	private static final int MSG_WHAT_SESSION_SERVICE_ADDSERVER = 8;
	private static final int MSG_WHAT_SESSION_SERVICE_CHANGESERVER = 9;

	/**
	 * Holds a child activity result that arrived before the service connection, so
	 * onServiceConnected can replay it through onActivityResult.
	 */
	private static class ActivityResult
	{
		public ActivityResult(final int requestCode, final int resultCode, final Intent data)
		{
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}

		public int requestCode;
		public int resultCode;
		public Intent data;
	}

	/**
	 * Delayed timeouts and reposted service results all go through this one handler, so onDestroy
	 * can cancel them by code and MyHandler can drop them after exit.
	 */
	public final MyHandler mHandler = new MyHandler(this);

	/**
	 * Launch mode from the start_mode extra. 0 runs discovery and login first; any other value
	 * goes straight to startGame once the service is bound.
	 */
	public int mMode;
	public int mState;
	/**
	 * Converted error detail for the failure dialog now shown. It is set only when a dialog is
	 * first built, so if several errors arrive the first one wins.
	 */
	public int mErrorDetail;

	public ICompanionUtilSessionService mSessionServiceIf;

	public CompanionUtilServerData mServerData = null;
	/**
	 * Resource ids of the texts on screen, with -1 meaning blank. They are kept in fields so
	 * updateView can restore the texts after setContentView.
	 */
	public int mConnectingStatusTextId = -1;
	public int mConnectingProgressTextId = -1;
	public String mConnectingNameText = "";
	public CompanionUtilProgressView mProgressView;
	/**
	 * Echoed back in the next boot request and in the boot cancel. It is 0 on the first request
	 * and after a plain boot result, and in that case cancelGameBoot sends nothing.
	 */
	public int mObstructionDialogId = 0;
	public String mObstructionTitleName = null;
	public String mObstructionTitleName2 = null;
	public String mBootTitleId = null;
	public String mBootTitleName = null;
	/**
	 * Title ids fetched from the service when it connects. startGame sends this list with every
	 * boot request, and searchConnectableGameNpTitleId matches against it.
	 */
	public ArrayList<String> mTitleIdList = null;
	public int mObstructionType = 0;
	public AlertDialog mLoginFailDialog;
	public AlertDialog mGameBootFailDialog;
	public AlertDialog mGameBootConfirmDialog;
	public ActivityResult mActivityResult = null;

	public final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
			if (mSessionServiceIf == null) {
				CompanionUtilLogUtil.e(TAG, "getService() is failed");
				return;
			}
			// The callback is registered before any command is issued below, so the results those
			// commands produce reach onResultReady.
			mSessionServiceIf.registerCallback(CompanionUtilConnectingActivity.this);

			mServerData = mSessionServiceIf.getServerData();
			if (mServerData != null) {
				CompanionUtilLogUtil.v(TAG, "guid = " + mServerData.getGuid());
				CompanionUtilLogUtil.v(TAG, "addr = " + mServerData.getName());
				CompanionUtilLogUtil.v(TAG, "name = " + mServerData.getIpAddress());
				CompanionUtilLogUtil.v(TAG, "port = " + mServerData.getPort());
				CompanionUtilLogUtil.v(TAG, "status = " + mServerData.getStatus());
				//検索時点で取得していたアプリIDリストを取得する
				String[] ret = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_TITLE_ID, null);
				CompanionUtilStringArray arg = new CompanionUtilStringArray(ret);
				mTitleIdList = arg.get();
				//complete of login-result was received before service connection
				if (mActivityResult != null) {
					// A result held while unbound resumes the flow at the code-prompt step instead
					// of restarting discovery. onActivityResult clears mActivityResult itself.
					onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);
				} else {
					if (mMode == 0) {
						discovery();
					} else {
						startGame();
					}
				}
			} else {
				// getServerData()より異常な返答を受けた場合
				CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
				// With no server data there is nothing to connect to, so the activity ends at once
				// with result code 3.
				finishResult(3, -2131228415);
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className)
		{
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			if (mSessionServiceIf != null) {
				mSessionServiceIf.unregisterCallback(CompanionUtilConnectingActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setStatusBarColor();

		final Intent intent = getIntent();
		mMode = intent.getIntExtra("start_mode", 0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// BIND_AUTO_CREATE starts the service if needed. All work waits for onServiceConnected, so
		// the texts stay blank until then.
		bindService(new Intent(this, CompanionUtilSessionService.class), mConnection, Context.BIND_AUTO_CREATE);
		updateView();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Only logs; the layout is not rebuilt on a configuration change.
		CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");
	}

	public final void updateView()
	{
		// Rebuilds the whole screen from the stored text ids and name, so the texts survive a new
		// setContentView. The toolbar's navigation button acts like the cancel button.
		final int layoutId = R_layout("companionutil_layout_activity_connecting");
		setContentView(layoutId);
		Toolbar toolbarView = findViewById(R_id("com_ralverio_companionutil_toolbar"));
		if (toolbarView != null) {
			setSupportActionBar(toolbarView);
			toolbarView.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onButtonCancelClick(null);
				}
			});
		}	

		final TextView statusText = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
		statusText.setText((mConnectingStatusTextId !=-1) ? getResources().getString(mConnectingStatusTextId) : "");
		statusText.setText((mConnectingStatusTextId !=-1) ? getResources().getString(mConnectingStatusTextId) : "");

		mProgressView = (CompanionUtilProgressView)findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));

		if (mProgressView != null) {
			mProgressView.onStart();
		}

		final TextView progressText = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
		progressText.setText((mConnectingProgressTextId != -1) ? getResources().getString(mConnectingProgressTextId) : "");

		final TextView nameText = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		nameText.setText(mConnectingNameText);
	}

	public void onButtonCancelClick(final View view)
	{
		finishResult(RESULT_CANCELED);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_DOWN is handled, so one back press cancels once rather than also on key-up.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			//戻るボタンが押された場合もキャンセル処理を行う
			finishResult(RESULT_CANCELED);
			return true;
		}
		return super.dispatchKeyEvent(event);    
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (mProgressView != null) {
			mProgressView.onStop();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (mProgressView != null) {
			mProgressView.onStart();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mProgressView != null) {
			mProgressView.onDestroy();
		}
		if (mSessionServiceIf != null) {
			// Discovery is stopped with command 22 before the callback is removed. The service is
			// unbound either way, as onCreate always binds it.
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
			mSessionServiceIf.unregisterCallback(this);
			mSessionServiceIf = null;
		}
		unbindService(mConnection);
		// Every message code is removed so that no timeout, some up to 600 seconds away, fires
		// into a destroyed activity.
		mHandler.removeMessages(MSG_WHAT_SESSION_SERVICE_LOGIN);
		mHandler.removeMessages(MSG_WHAT_SESSION_SERVICE_START_GAME);
		mHandler.removeMessages(MSG_WHAT_FAIL_GAME_BOOT);
		mHandler.removeMessages(MSG_WHAT_FAIL_GAME_BOOT2);
		mHandler.removeMessages(MSG_WHAT_FAIL_DISCOVERY);
		mHandler.removeMessages(MSG_WHAT_FAIL_LOGIN);
		mHandler.removeMessages(MSG_WHAT_LOGIN_COMMAND_IS_RUNNING);
		mHandler.removeMessages(MSG_WHAT_SESSION_SERVICE_CHANGESERVER);
		mHandler.removeMessages(MSG_WHAT_SESSION_SERVICE_ADDSERVER);
		// Dismissing the dialogs here keeps them from outliving the activity window.
		dismissLoginFailDialog();
		dismissGameBootFailDialog();
		dismissGameBootConfirmDialog();
	}

	@Override
	public void finish() {
		// A direct finish() still tells the service to force close, but only once. finishResult
		// sets STATE_EXIT before calling finish, so this block is skipped and finishResult's own
		// rule decides instead.
		if (mState != STATE_EXIT) {
			mState = STATE_EXIT;
			if (mSessionServiceIf != null) {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
			}
		}
		super.finish();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode[" + requestCode + "],resultCode[" + resultCode + "]");
		// If the child activity returns before the service is bound, the result is parked here and
		// replayed by onServiceConnected. Only the latest parked result is kept.
		if (mSessionServiceIf == null) {
			mActivityResult = new ActivityResult(requestCode, resultCode, data);
			return;
		}
		mActivityResult = null;
		switch(requestCode) {
		// Both request codes come from loginHandler. Going back to GAME_BOOT means a failed or
		// cancelled code prompt makes finishResult force close the session.
		case 0: // PIN code dialog
		case 1: // pass code dialog
			mState = STATE_GAME_BOOT;
			if (resultCode == RESULT_OK) {
				//console configuration display
				updateSupportStandbyMode();
				startGame();
			} else {
				// The child's result code and its errorDetail extra are passed straight through to
				// this activity's caller.
				finishResult(resultCode, data.getExtras().getInt("errorDetail"));
			}
			break;
		default:
			CompanionUtilLogUtil.e(TAG, "onActivityResult default");
			break;
		}
	}

	public final void setStatus()
	{
		// Status 1 shows the running text, 2 the rest text, and any other value leaves the status
		// line blank.
		mConnectingStatusTextId = -1;

		if (mServerData.getStatus() == 1) {
			mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_running");
		} else if (mServerData.getStatus() == 2) {
			mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_rest");
		}
		final TextView statusText = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
		statusText.setText(mConnectingStatusTextId != -1 ? getResources().getString(mConnectingStatusTextId) : "");
	}

	//--------------------------------------------------------------------------
	// discovery
	//--------------------------------------------------------------------------

	public final void discovery()
	{
		// Restarts discovery for the one server in mServerData, stopping first so a discovery left
		// running is replaced. Two timers start: FAIL_DISCOVERY after 3 seconds if the server is
		// not reported, and FAIL_LOGIN after 60 seconds as an overall limit.
		final ConcurrentHashMap<String,Object> args = new ConcurrentHashMap<String,Object>();
		args.put("ServerData", mServerData);

		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, args);

		mHandler.removeMessages(MSG_WHAT_FAIL_DISCOVERY);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_WHAT_FAIL_DISCOVERY), 3000L);
		mHandler.removeMessages(MSG_WHAT_FAIL_LOGIN);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_WHAT_FAIL_LOGIN), 60000L);

		//表示変更処理
		dismissLoginFailDialog();
		final TextView nameText = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		mConnectingNameText = mServerData.getName();
		nameText.setText(mConnectingNameText);

		setStatus();

		mConnectingProgressTextId = R_string("com_ralverio_companionutil_msg_comp_connecting");
		final TextView progressText = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
		progressText.setText(getResources().getString(mConnectingProgressTextId));

		//アプリケーション固有情報を設定
		setApplicationInfo();
		mState = STATE_DISCOVERY;
	}

	public final void addServerHandler(final Object object)
	{
		// Reports for other servers (different guid) are ignored. A matching one replaces
		// mServerData with a clone of the reported data.
		if (object == null) {
			//エラー時は処理なし
			return;
		}
		if (!(object instanceof CompanionUtilServerData)) {
			//受信データが無い場合は何もしない
			return;
		}
		final CompanionUtilServerData serverData = (CompanionUtilServerData)object;
		if (!mServerData.getGuid().equals(serverData.getGuid())) {
			return;
		}
		mServerData = serverData.clone();
		if (mServerData.getStatus() == 2) {
			//restの場合の自動ログインタイムアウト監視。ログイン成功でRestでないと通知あれば監視を止める
			mHandler.removeMessages(MSG_WHAT_FAIL_LOGIN);
			// A server at rest gets a longer 180-second FAIL_LOGIN window in place of the
			// 60-second one from discovery. loginHandler removes it when the login result arrives.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_WHAT_FAIL_LOGIN), 180000L);
		}
		// discoveryHandler acts only in STATE_DISCOVERY. A later add-server report after login has
		// started therefore only refreshes mServerData and, for status 2, the rest timer.
		discoveryHandler(MSG_WHAT_SESSION_SERVICE_ADDSERVER);
	}

	/**
	 * Uses the same guid filter and clone as addServerHandler. A change to status 2 cancels the
	 * login timer and posts LOGIN_COMMAND_IS_RUNNING at once, which MyHandler turns into a 2050
	 * login failure during discovery or login. Any other status only refreshes the status line.
	 */
	public final void changeServerHandler(final Object object)
	{
		if (object == null) {
			//エラー時は処理なし
			return;
		}
		if (!(object instanceof CompanionUtilServerData)) {
			//受信データが無い場合は何もしない
			return;
		}
		final CompanionUtilServerData serverData = (CompanionUtilServerData)object;
		if (!mServerData.getGuid().equals(serverData.getGuid())) {
			return;
		}
		mServerData = serverData.clone();
		if (mServerData.getStatus() == 2) {
			mHandler.removeMessages(MSG_WHAT_FAIL_LOGIN);
			mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_LOGIN_COMMAND_IS_RUNNING));
		}
		setStatus();
	}

	public final void discoveryHandler(final int messageWhat)
	{
		// Anything arriving after discovery has ended is ignored, so a late timeout cannot fail an
		// attempt that has already reached login.
		if (mState != STATE_DISCOVERY) {
			return;
		}
		switch (messageWhat) {
		case MSG_WHAT_FAIL_GAME_BOOT:
		case MSG_WHAT_FAIL_GAME_BOOT2:
		case MSG_WHAT_SESSION_SERVICE_CHANGESERVER:
			break;
		// The server was not reported within 3 seconds. Discovery stops, all discovery and login
		// timers are cancelled, and the login failure dialog shows 2050; STATE_LOGIN keeps further
		// discovery messages out.
		case MSG_WHAT_FAIL_DISCOVERY:
			mState = STATE_LOGIN;
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
			mHandler.removeMessages(MSG_WHAT_FAIL_DISCOVERY);
			mHandler.removeMessages(MSG_WHAT_FAIL_LOGIN);
			mHandler.removeMessages(MSG_WHAT_LOGIN_COMMAND_IS_RUNNING);
			showLoginFailDialog(2050);
			break;
		// Same teardown as the discovery timeout, with the same 2050 code.
		case MSG_WHAT_FAIL_LOGIN:
		case MSG_WHAT_LOGIN_COMMAND_IS_RUNNING:
			//自動ログインタイムアウト ログインシーケンス実行中は無視する
			mState = STATE_LOGIN;
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
			mHandler.removeMessages(MSG_WHAT_FAIL_DISCOVERY);
			mHandler.removeMessages(MSG_WHAT_FAIL_LOGIN);
			mHandler.removeMessages(MSG_WHAT_LOGIN_COMMAND_IS_RUNNING);
			showLoginFailDialog(2050);
			break;
		// The server reappeared in time, so the discovery timeout is cancelled and login starts.
		// FAIL_LOGIN stays armed and now covers the login.
		case MSG_WHAT_SESSION_SERVICE_ADDSERVER:
			mHandler.removeMessages(MSG_WHAT_FAIL_DISCOVERY);
			login();
			break;
		// Any other code gets the same teardown and fails with 2051.
		default:
			mState = STATE_LOGIN;
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
			mHandler.removeMessages(MSG_WHAT_FAIL_DISCOVERY);
			mHandler.removeMessages(MSG_WHAT_FAIL_LOGIN);
			mHandler.removeMessages(MSG_WHAT_LOGIN_COMMAND_IS_RUNNING);
			showLoginFailDialog(2051);
			break;
		}
	}

	//--------------------------------------------------------------------------
	// login
	//--------------------------------------------------------------------------

	public final void login()
	{
		//ダイアログをキャンセルする
		dismissLoginFailDialog();
		//表示変更処理
		final TextView nameText = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		// Refreshes the name, status and progress texts from the latest mServerData and clears the
		// stored codes through setApplicationInfo. It then sends the login command, whose result
		// returns as onResultReady what 0.
		mConnectingNameText = mServerData.getName();
		nameText.setText(mConnectingNameText);

		setStatus();

		mConnectingProgressTextId = R_string("com_ralverio_companionutil_msg_comp_connecting");
		final TextView progressText = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
		progressText.setText(getResources().getString(mConnectingProgressTextId));

		//アプリケーション固有情報を設定
		setApplicationInfo();
		final ConcurrentHashMap<String,Object> args = new ConcurrentHashMap<String,Object>();
		args.put("ServerData", mServerData);
		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_LOGIN, args);

		// GAME_BOOT is the state loginHandler requires. In it, FAIL_LOGIN and
		// LOGIN_COMMAND_IS_RUNNING become synthetic login failures.
		mState = STATE_GAME_BOOT;
	}

	public final void loginHandler(final Object object)
	{
		// Login results arriving in any other state are dropped, for example while a code prompt
		// is open.
		if (mState != STATE_GAME_BOOT) {
			return;
		}
		// The cast expects a CompanionUtilPacketLoginResult. MyHandler also builds one itself for
		// timeouts, with result 2050 or 2051.
		final CompanionUtilPacketLoginResult packetLogInResult = (CompanionUtilPacketLoginResult)object;
		
		final int loginResult = packetLogInResult.getResult();

		//自動ログインタイムアウト/Rest監視停止
		mHandler.removeMessages(MSG_WHAT_FAIL_LOGIN);
		mHandler.removeMessages(MSG_WHAT_LOGIN_COMMAND_IS_RUNNING);

		Intent intent;
		switch(loginResult) {
		// Result 0 logs straight in. 20 and 22 open the PIN and pass code screens with request
		// codes 0 and 1, which onActivityResult maps back; any other value is shown as a login
		// error.
		case 0:
			//console configuration display
			updateSupportStandbyMode();
			startGame();
			break;
		case 20:
			intent = new Intent(this, CompanionUtilPinCodeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, 0);
			// STATE_DIALOG_OPEN makes login timeouts and further login results no-ops while the
			// code prompt is open.
			mState = STATE_DIALOG_OPEN;
			break;
		case 22:
			intent = new Intent(this, CompanionUtilPassCodeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, 1);
			mState = STATE_DIALOG_OPEN;
			break;
		default:
			//error dialog
			showLoginFailDialog(loginResult);
			break;
		}
	}

	/**
	 * Called after a successful login, directly in non-zero mode, and again from the confirm
	 * dialog's positive button with the obstruction id from the last boot result.
	 */
	public final void startGame()
	{
		//表示用に設定
		final TextView nameText = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_name_text"));
		mConnectingNameText = mServerData.getName();
		nameText.setText(mConnectingNameText);

		final TextView statusText = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_status_text"));
		mConnectingStatusTextId = R_string("com_ralverio_companionutil_msg_comp_connected");
		statusText.setText(getResources().getString(mConnectingStatusTextId));

		mConnectingProgressTextId = R_string("com_ralverio_companionutil_msg_comp_app_starting");
		final TextView progressText = (TextView)findViewById(R_id("com_ralverio_companionutil_id_connecting_progress_text"));
		progressText.setText(getResources().getString(mConnectingProgressTextId));

		mHandler.removeMessages(MSG_WHAT_FAIL_GAME_BOOT);
		mHandler.removeMessages(MSG_WHAT_FAIL_GAME_BOOT2);
		mHandler.removeMessages(MSG_WHAT_FAIL_LOGIN);
		// FAIL_GAME_BOOT after 2 seconds sets a minimum time on screen: a boot success that
		// arrives earlier waits in STATE_STAY until it fires. FAIL_GAME_BOOT2 after 600 seconds is
		// the overall boot timeout.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_WHAT_FAIL_GAME_BOOT), 2000);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_WHAT_FAIL_GAME_BOOT2), 600000);

		try {
			//信号を送る
			final CompanionUtilPacketBootRequest2 request = new CompanionUtilPacketBootRequest2(mObstructionDialogId, 0, mTitleIdList);
			final String[] ret = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GAME_BOOT2, request);
			final CompanionUtilStringArray arg = new CompanionUtilStringArray(ret);
			CompanionUtilLogUtil.i(TAG, "serviceCommand(SERVICE_COMMAND_GAME_BOOT2[" + arg.getInt(0) + "]");
			// A first returned value of 3 is logged as a session failure and shows the fail dialog
			// without waiting for a boot result. Any other value moves to GAME_BOOT2 so boot
			// results are accepted.
			if (arg.getInt(0) == 3) {
				CompanionUtilLogUtil.w(TAG, "ERROR_SESSION_FAILED");
				showGameBootFailDialog(-2131228415);
			} else {
				mState = STATE_GAME_BOOT2;
			}
		} catch (Exception e) {
			CompanionUtilLogUtil.e(TAG, "Exception:" + e.getClass());
			CompanionUtilLogUtil.w(TAG, "ERROR_SESSION_FAILED");
			showGameBootFailDialog(-2131228415);
		}
	}

	public final void cancelGameBoot()
	{
		// Only an obstruction id taken from a boot result is cancelled; with id 0 no packet is
		// sent.
		if (mObstructionDialogId != 0) {
			final CompanionUtilPacketBootDialogCancel2 request = new CompanionUtilPacketBootDialogCancel2(mObstructionDialogId);
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_BOOT_DIALOG_CANCEL2, request);
		}
	}

	public final void startGameHandler(final Object object)
	{
		// Boot results are accepted only in GAME_BOOT2. Results arriving before the request was
		// sent or after STAY is reached are dropped.
		if (mState != STATE_GAME_BOOT2) {
			return;
		}
		int bootResult;

		// A CompanionUtilPacketBootResult2 carries the obstruction details used by the confirm
		// dialog and finishResult. Any other object is cast to the plain result type, and all
		// obstruction fields are reset so values from an earlier attempt are not reused.
		if (object instanceof CompanionUtilPacketBootResult2) {
			CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult2");
			final CompanionUtilPacketBootResult2 packetBootResult = (CompanionUtilPacketBootResult2)object;
			bootResult = packetBootResult.getResult();
			mObstructionTitleName = packetBootResult.getObstructionTitleName();
			mObstructionTitleName2 = packetBootResult.getObstructionTitleName2();
			mObstructionType = packetBootResult.getObstructionType();
			mObstructionDialogId = packetBootResult.getObstructionDialogId();
			mBootTitleId = packetBootResult.getBootTitleId();
			mBootTitleName = packetBootResult.getBootTitleName();
		} else {
			CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult");
			final CompanionUtilPacketBootResult packetBootResult = (CompanionUtilPacketBootResult)object;
			bootResult = packetBootResult.getResult();
			mObstructionTitleName = null;
			mObstructionTitleName2 = null;
			mObstructionType = 0;
			mObstructionDialogId = 0;
			mBootTitleId = null;
			mBootTitleName = null;
		}

		switch(bootResult) {
		// Results 0 and 10 count as success. If FAIL_GAME_BOOT has already fired (more than 2
		// seconds since startGame) the activity finishes now; otherwise MyHandler finishes with
		// RESULT_OK when it fires in STATE_STAY.
		case 0:
		case 10:
			mState = STATE_STAY;
			if (!mHandler.hasMessages(MSG_WHAT_FAIL_GAME_BOOT)) {
				//まだ待機中ならMSG_WHAT_FAIL_GAME_BOOT受信時に終了する
				finishResult(RESULT_OK);
			}
			break;
		// Result 31 asks the user whether to go past the obstruction. mState is left at GAME_BOOT2
		// while the dialog is open.
		case 31:
			showGameBootConfirmDialog();
			break;
		default:
			showGameBootFailDialog(bootResult);
			break;
		}
	}

	//--------------------------------------------------------------------------

	public final void showLoginFailDialog(final int errorCode)
	{
		// Shows at most one login error dialog; a second call while one is open changes nothing,
		// so the first error code sets mErrorDetail. OK and cancelling the dialog both end the
		// activity with result code 3 and that detail. The dialog is not shown while finishing,
		// which leaves mLoginFailDialog null.
		final String message = CompanionUtilLogUtilErrorString.getStringForLogin(this, errorCode);
		if (mLoginFailDialog == null) {
			mErrorDetail = CompanionUtilResult.convertErrorCode(errorCode);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
			builder.setMessage(message);
			builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						dismissLoginFailDialog();
						finishResult(3,
							mErrorDetail);
					}
				});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					dismissLoginFailDialog();
					finishResult(3,
						mErrorDetail);
				}
			});
			if (!isFinishing()) {
				mLoginFailDialog = builder.show();
			}
		}
	}

	public final void dismissLoginFailDialog()
	{
		if (mLoginFailDialog != null) {
			mLoginFailDialog.dismiss();
			mLoginFailDialog = null;
		}
	}

	/**
	 * Follows the same one-dialog rule as showLoginFailDialog. It also cancels both boot timers
	 * and the login timer first, so none fires behind the open dialog.
	 */
	public final void showGameBootFailDialog(final int errorCode)
	{
		final String message = CompanionUtilLogUtilErrorString.getStringForGameBoot(this, errorCode);
		if (mGameBootFailDialog == null) {
			mErrorDetail = CompanionUtilResult.convertErrorCode(errorCode);
			mHandler.removeMessages(MSG_WHAT_FAIL_GAME_BOOT2);
			mHandler.removeMessages(MSG_WHAT_FAIL_LOGIN);
			mHandler.removeMessages(MSG_WHAT_FAIL_GAME_BOOT);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
			builder.setMessage(message);
			builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						dismissGameBootFailDialog();
						finishResult(3,
							mErrorDetail);
					}
				});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					dismissGameBootFailDialog();
					finishResult(3,
						mErrorDetail);
				}
			});
			if (!isFinishing()) {
				mGameBootFailDialog = builder.show();
			}
		}
	}

	public final void dismissGameBootFailDialog()
	{
		if (mGameBootFailDialog != null) {
			mGameBootFailDialog.dismiss();
			mGameBootFailDialog = null;
		}
	}

	public final void showGameBootConfirmDialog()
	{
		// Stops the boot timers first. The message depends on mObstructionType: 2 and 3 have their
		// own texts, and every other type lists the obstructing titles, using the plural text when
		// both names are set. Both names being set also selects the two-name layout. Positive
		// retries startGame; negative or cancel sends the cancel and finishes with
		// RESULT_CANCELED.
		if (mGameBootConfirmDialog == null) {
			//処理停止
			mHandler.removeMessages(MSG_WHAT_FAIL_GAME_BOOT2);
			mHandler.removeMessages(MSG_WHAT_FAIL_LOGIN);
			mHandler.removeMessages(MSG_WHAT_FAIL_GAME_BOOT);

			final int layoutId;
			String confirmMessage;
			Button positiveButton;
			Button negativeButton;

			//ダイアログによって文字列を変える
			switch(mObstructionType){
			case 2:
				confirmMessage = getString(R_string("com_ralverio_companionutil_msg_app_close_and_start_again"));
				break;
			case 3:
				confirmMessage = getString(R_string("com_ralverio_companionutil_msg_suspend_application_conf"));
				break;
			case 1:
			case 4:
			case 5:
			case 6:
			default:
				if (mObstructionTitleName != null && mObstructionTitleName2 != null) {
					confirmMessage = getString(R_string("com_ralverio_companionutil_msg_close_following_application_plural_st"));
				} else {
					confirmMessage = getString(R_string("com_ralverio_companionutil_msg_close_following_application_st"));
				}
				break;
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
			if (mObstructionTitleName != null && mObstructionTitleName2 != null) {
				//we have to change layout
				layoutId = R.layout.companionutil_layout_alert_dialog_game2_confirm;
			} else {
				layoutId = R.layout.companionutil_layout_alert_dialog_game_confirm;
			}
			final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(layoutId, null);
			//set text
			//---------- title message ----------
			final TextView titleMessageText = (TextView)layout.findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_message_text"));
			if (titleMessageText != null) {
				titleMessageText.setText(confirmMessage);
			}
			//---------- name1 ----------
			final TextView gameNameText = (TextView)layout.findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_game_name_text"));
			if (gameNameText != null) {
				gameNameText.setText(mObstructionTitleName);
			}
			//---------- name2 ----------
			final TextView gameNameText2 = (TextView)layout.findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_game_name2_text"));
			if (gameNameText2 != null) {
				gameNameText2.setText(mObstructionTitleName2);
			}
			//---------- button ----------
			positiveButton = (Button)layout.findViewById(R.id.dialog_permission_positive);
			if (positiveButton != null) {
				positiveButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The isFinishing check stops a tap that lands after the activity began
						// finishing from restarting the boot.
						if (!isFinishing()) {
							dismissGameBootConfirmDialog();
							startGame();
						}
					}
				});
			}
			negativeButton = (Button)layout.findViewById(R.id.dialog_permission_negative);
			if (negativeButton != null) {
				negativeButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!isFinishing()) {
							dismissGameBootConfirmDialog();
							cancelGameBoot();
							finishResult(RESULT_CANCELED);
						}
					}
				});
			}
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog)
				{
					//ダイアログゴミが残らない様にする
					dismissGameBootConfirmDialog();
					cancelGameBoot();
					finishResult(RESULT_CANCELED);
				}
			});
			builder.setView(layout);
			mGameBootConfirmDialog = builder.show();
		}
	}

	public final void dismissGameBootConfirmDialog()
	{
		if (mGameBootConfirmDialog != null) {
			mGameBootConfirmDialog.dismiss();
			mGameBootConfirmDialog = null;
		}
	}

	//--------------------------------------------------------------------------

	public final void setApplicationInfo()
	{
		// Registers the application info with CompanionUtilManager and empties the stored PIN and
		// pass code. Each discovery or login thus starts without codes left from an earlier
		// attempt.
		CompanionUtilManager.setApplicationInfo(getApplicationContext());
		final CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();
		storeAccount.setPinCode("");
		storeAccount.setPassCode("");
	}

	public final String searchConnectableGameNpTitleId(String runningAppNpTitleId)
	{
		// Matches on the first 9 characters. For a running id "ABCD12345_00" it returns the first
		// entry of mTitleIdList starting with "ABCD12345", or null if none does. A null list, a
		// null id or an id shorter than 9 characters also give null.
		String ret = null;

		if ((mTitleIdList == null) || (runningAppNpTitleId == null) || (runningAppNpTitleId.length() < 9)) {
			return ret;
		}

		String subRunningAppNpTitleId = runningAppNpTitleId.substring(0, 9);

		for (int i = 0; i < mTitleIdList.size(); i++) {
			String titleId = mTitleIdList.get(i);
			if (titleId.startsWith(subRunningAppNpTitleId)) {
				ret = titleId;
				break;
			}
		}

		return ret;
	}

	public final void updateSupportStandbyMode()
	{
		// Copies only the standby-mode flag from the service's current server data into
		// mServerData and leaves the rest of mServerData as it is.
		if ((mSessionServiceIf != null) && (mServerData != null)) {
			final CompanionUtilServerData serverData = mSessionServiceIf.getServerData();
			if (serverData != null) {
				mServerData.setSupportStandbyMode(serverData.getSupportStandbyMode());
			}
		}
	}

	//--------------------------------------------------------------------------

	public final void finishResult(final int resultCode)
	{
		// Reports no error detail (0).
		finishResult(resultCode, 0);
	}

	public final void finishResult(final int resultCode, final int errorDetail)
	{
		// Only the first call has any effect; later calls from dialogs, timeouts or the service
		// return here.
		if (mState == STATE_EXIT) {
			return;
		}
		// The force close is sent only while discovery or login is in progress, or for result code
		// 101. Because mState defaults to STATE_DISCOVERY, this also covers a cancel before
		// discovery() has run, if the service is bound.
		if ((mSessionServiceIf != null)
				&& ((mState == STATE_DISCOVERY) || (mState == STATE_GAME_BOOT) || (resultCode == 101))) {
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
		}
		// STATE_EXIT is set before finish(), so the finish override skips its own force close.
		mState = STATE_EXIT;
		CompanionUtilLogUtil.i(TAG, "finishResult");
		final Intent intent = new Intent();
		final Bundle extras = new Bundle();
		extras.putInt("errorDetail", errorDetail);
		// Only a successful result carries the server data, the booted app's name and the matching
		// title id. Failure and cancel results carry only errorDetail.
		if (resultCode == RESULT_OK) {
			extras.putSerializable("ServerData", mServerData);
			extras.putString("runningAppName", mBootTitleName);
			extras.putString("connectableGameNpTitleId", searchConnectableGameNpTitleId(mBootTitleId));
		}
		intent.putExtras(extras);
		setResult(resultCode, intent);
		finish();
	}

	//--------------------------------------------------------------------------

	@Override
	public void onResultReady(final int what, final Object object)
	{
		// Maps service result codes onto handler messages: 0 is a login result, 1 and 13 boot
		// results, 9 server added and 11 server changed. These are posted rather than handled
		// here, so the handler methods run on the activity's main thread in order with the
		// timeouts. Code 20 finishes with RESULT_CANCELED at once, and other codes are ignored.
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + what + "]");
		Message msg = mHandler.obtainMessage();
		switch (what) {
		case 0:
			msg.what = MSG_WHAT_SESSION_SERVICE_LOGIN;
			msg.obj = object;
			mHandler.sendMessage(msg);
			break;
		case 1:
		case 13:
			msg.what = MSG_WHAT_SESSION_SERVICE_START_GAME;
			msg.obj = object;
			mHandler.sendMessage(msg);
			break;
		case 9:
			msg.what = MSG_WHAT_SESSION_SERVICE_ADDSERVER;
			msg.obj = object;
			mHandler.sendMessage(msg);
			break;
		case 11:
			msg.what = MSG_WHAT_SESSION_SERVICE_CHANGESERVER;
			msg.obj = object;
			mHandler.sendMessage(msg);
			break;
		case 20:
			finishResult(RESULT_CANCELED);
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the activity weakly, so delayed messages that can wait up to 600 seconds do not keep a
	 * destroyed activity in memory.
	 */
	private static class MyHandler extends Handler
	{
		public final WeakReference<CompanionUtilConnectingActivity> mActivity;

		public MyHandler(CompanionUtilConnectingActivity activity)
		{
			mActivity = new WeakReference<CompanionUtilConnectingActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg)
		{
			CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

			// Messages are dropped once the activity is gone, finishing or exiting, so no step
			// runs after finishResult.
			final CompanionUtilConnectingActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			if (activity.isFinishing()) {
				return;
			}
			if (activity.mState == STATE_EXIT) {
				return;
			}
			switch (msg.what) {
			case MSG_WHAT_SESSION_SERVICE_LOGIN:
				activity.loginHandler(msg.obj);
				break;
			case MSG_WHAT_SESSION_SERVICE_START_GAME:
				activity.startGameHandler(msg.obj);
				break;
			case MSG_WHAT_SESSION_SERVICE_ADDSERVER:
				activity.addServerHandler(msg.obj);
				break;
			case MSG_WHAT_SESSION_SERVICE_CHANGESERVER:
				activity.changeServerHandler(msg.obj);
				break;
			// The 2-second minimum display timer ends the activity only if a successful boot
			// result is already waiting in STATE_STAY; otherwise it does nothing.
			case MSG_WHAT_FAIL_GAME_BOOT:
				if (activity.mState == STATE_STAY) {
					activity.finishResult(RESULT_OK);
				}
				break;
			case MSG_WHAT_FAIL_DISCOVERY:
				activity.discoveryHandler(msg.what);
				break;
			// During login, the session is force closed, queued login results are removed, and a
			// synthetic 2050 login result goes to loginHandler, which shows it as a login error.
			// During discovery, discoveryHandler fails with the same code; in other states nothing
			// happens.
			case MSG_WHAT_LOGIN_COMMAND_IS_RUNNING:
				if (activity.mState == STATE_DISCOVERY) {
					activity.discoveryHandler(msg.what);
				} else if (activity.mState == STATE_GAME_BOOT) {
					activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
					activity.mHandler.removeMessages(MSG_WHAT_SESSION_SERVICE_LOGIN);
					msg.obj = new CompanionUtilPacketLoginResult(2050, 0);
					activity.loginHandler(msg.obj);
				}
				break;
			// Same as LOGIN_COMMAND_IS_RUNNING, but the login case uses 2051; in the discovery
			// case discoveryHandler still uses 2050.
			case MSG_WHAT_FAIL_LOGIN:
				if (activity.mState == STATE_DISCOVERY) {
					activity.discoveryHandler(msg.what);
				} else if (activity.mState == STATE_GAME_BOOT) {
					activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
					activity.mHandler.removeMessages(MSG_WHAT_SESSION_SERVICE_LOGIN);
					msg.obj = new CompanionUtilPacketLoginResult(2051, 0);
					activity.loginHandler(msg.obj);
				}
				break;
			// After 600 seconds without a boot result, the boot is reset and queued boot results
			// are removed. A synthetic CompanionUtilPacketBootResult2 with 2050 then goes through
			// startGameHandler, whose default case shows the boot failure dialog.
			case MSG_WHAT_FAIL_GAME_BOOT2:
				if (activity.mState == STATE_GAME_BOOT2) {
					activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GAME_BOOT_RESET, null);
					activity.mHandler.removeMessages(MSG_WHAT_SESSION_SERVICE_START_GAME);
					msg.obj = new CompanionUtilPacketBootResult2(2050);
					activity.startGameHandler(msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};
}
