package com.ralverio.companionutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class that will be launch Activitys to operate PlayStation Companion<br>
 * The class provide interface to start sign-in/authorize and discovery/connection.
 */
public class CompanionUtilDummyActivity extends CompanionUtilBaseLegacyActivity implements ICompanionUtilSessionServiceCallback {
	
	/** Tag for log output */
	public static final String	TAG	= CompanionUtilDummyActivity.class.getSimpleName();
	
	/**
	 * Null until onServiceConnected gets it from the binder, and reset to null on disconnect or
	 * destroy. onActivityResult checks it to decide whether to handle a result now or keep it for
	 * later.
	 */
	public ICompanionUtilSessionService mSessionServiceIf = null;
	
	/** Select launching process by the value */
	public int mRequestCode = 0;
	
	/** Target server data */
	public CompanionUtilServerData mServerData = null;
	
	/** Flag to allow the back key while finishing is delayed */
	public boolean				 mOnFinishDelayed  = false;
	
	/** Alert dialog object */
	public AlertDialog mAlertDialog = null;

	/** Activity result kept until the service is connected */
	public ActivityResult mActivityResult = null;

	/** True while the session service binding is held */
	private boolean mBound = false;
	
	/**
	 * Holds one onActivityResult call that arrived before the service was bound, so
	 * onServiceConnected can replay it. Only the latest result is kept.
	 */
	private static class ActivityResult {
		public int requestCode;
		public int resultCode;
		public Intent data;
		
		public ActivityResult (final int requestCode, final int resultCode,
						final Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
	}

	/**
	 * Service connection
	 */
	public final ServiceConnection	mConnection	 = new ServiceConnection() {
		
		@Override
		public void onServiceConnected (final ComponentName name, final IBinder service) {
			CompanionUtilLogUtil.d(TAG, "onServiceConnected()");
			
			// get service interface
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
			if (null == mSessionServiceIf) {
				CompanionUtilLogUtil.e(TAG, "getService() is failed");
				return;
			}
			
			// register callback to service
			mSessionServiceIf.registerCallback(CompanionUtilDummyActivity.this);
			
			// A kept result means a child activity already returned, so it is replayed instead of
			// starting the flow again. onActivityResult clears mActivityResult once the service is
			// present.
			if (null != mActivityResult) {
				onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);
			} else {
				// Set initial ServerData into Service
				if (null != mServerData) {
					final Map<String, Object> params = new ConcurrentHashMap<>();
					params.put("ServerData", mServerData);
					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_SERVERDATA, params);						
				}

				// With a stored access token, sign-in is skipped and the flow goes to connecting
				// or discovery. Otherwise sign-in starts only if a network is reachable.
				if (CompanionUtilStoreToken.getInstance().hasAccessToken()) {
					doConnectAndStartGame(true);
				} else {
					if (CompanionUtilManager.isNetworkConnected(CompanionUtilDummyActivity.this)) {
						startSigninActivity(true);
					} else {
						showNetworkErrorDialog();
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected (final ComponentName name) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			// Guarded so a disconnect after onDestroy, which already cleared the interface, does
			// not unregister a second time.
			if (null != mSessionServiceIf) {
				mSessionServiceIf.unregisterCallback(CompanionUtilDummyActivity.this);
				mSessionServiceIf = null;
			}
		}
	};
	
    @Override
	public void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CompanionUtilLogUtil.d(TAG, "onCreate start");
		
		// A non-null bundle means the activity is being recreated. It finishes at once, so the
		// child flow is not started a second time.
		if (savedInstanceState == null) {
			boolean hasStatusBarColor = getIntent().getBooleanExtra("hasStatusBarColor", false);
			if (hasStatusBarColor) {
				setStatusBarTransparentColor();
			}
			
			// Select launching process by the value
			mRequestCode = getIntent().getIntExtra("request_code", 0);
			
			// Set result code on error
			final int result_code = getIntent().getIntExtra("result_code", 0);
			
			// Change operation mode depending on the request code
			switch (mRequestCode) {
				// Request 256 binds the session service and drives sign-in, discovery and
				// connecting from onServiceConnected. It needs Wi-Fi, while the other cases accept
				// any network. Codes not listed here start nothing and leave the activity open.
				case 256:
					// Check network state
					if (!CompanionUtilManager.isWifiConnected(this)) {
						showNetworkErrorDialog();
						return;
					}
					// get data from Intent
					mServerData = (CompanionUtilServerData) getIntent().getSerializableExtra("ServerData");
						
					// bind service
					mBound = bindService(new Intent(this, CompanionUtilSessionService.class), mConnection, Context.BIND_AUTO_CREATE);
					break;
				// These only pass result_code to the caller. Back is allowed during the 500 ms
				// delay through mOnFinishDelayed.
				case 258:
				case 259:
				case 260:
					// set result
					setResult(result_code);
					
					// set delay time for Activity transition
					finishDelayed(500);
					break;
				case 261:
				case 262:
					// Check network state
					if (!CompanionUtilManager.isNetworkConnected(this)) {
						showNetworkErrorDialog();
						return;
					}
					final Intent intentSignin = new Intent(this, CompanionUtilSigninActivity.class);
					// FLAG_ACTIVITY_FORWARD_RESULT passes this activity's caller to the started
					// one, so its result goes straight back and this activity can finish at once.
					intentSignin.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					// setup extras
					intentSignin.putExtra("request_code", mRequestCode);
					
					// start activity
					startActivity(intentSignin);
					finish();
					break;
				case 263:
				case 264:
					// Check network state
					if (!CompanionUtilManager.isNetworkConnected(this)) {
						showNetworkErrorDialog();
						return;
					}
					// Same forwarding as above, but the transparent variant also gets type and the
					// status-bar flag.
					final Intent intentSigninTOSU = new Intent(this, CompanionUtilSigninTransparentActivity.class);
					intentSigninTOSU.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					// setup extras
					intentSigninTOSU.putExtra("request_code", mRequestCode);
					intentSigninTOSU.putExtra("type", getIntent().getIntExtra("type", 0));
					intentSigninTOSU.putExtra("hasStatusBarColor", hasStatusBarColor);

					// start activity
					startActivity(intentSigninTOSU);
					finish();
					break;
				case 265:
				case 266:
					// Check network state
					if (!CompanionUtilManager.isNetworkConnected(this)) {
						showNetworkErrorDialog();
						return;
					}
					final Intent intentAuthorize = new Intent(this, CompanionUtilAuthorizeActivity.class);
					// setup extras
					intentAuthorize.putExtra("request_code", mRequestCode);
					intentAuthorize.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

					// start activity
					startActivity(intentAuthorize);
					finish();
					break;
				case 267:
					// Check network state
					if (!CompanionUtilManager.isNetworkConnected(this)) {
						showNetworkErrorDialog();
						return;
					}
					final Intent intentAuthorizeTOSU = new Intent(this, CompanionUtilAuthorizeTransparentActivity.class);
					intentAuthorizeTOSU.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					// setup extras
					intentAuthorizeTOSU.putExtra("request_code", mRequestCode);
					intentAuthorizeTOSU.putExtra("type", getIntent().getIntExtra("type", 0));
					intentAuthorizeTOSU.putExtra("hasStatusBarColor", hasStatusBarColor);
					
					// start activity
					startActivity(intentAuthorizeTOSU);
					finish();
					break;
			}
		} else {
			finish();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is swallowed on key-down unless a delayed finish is pending. The activity is then
		// left through the dialog or a child result.
		if (event.getAction() == KeyEvent.ACTION_DOWN &&
			event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
			!mOnFinishDelayed) {
			CompanionUtilLogUtil.d(TAG, "dispatchKeyEvent KEYCODE_BACK canceled");
			return true;			
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CompanionUtilLogUtil.d(TAG, "onResume()");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		CompanionUtilLogUtil.d(TAG, "onDestroy()");
		// Unregisters only when the interface was obtained, and unbinds whenever the binding is
		// held, even if the service never connected.
		if (null != mSessionServiceIf) {
			mSessionServiceIf.unregisterCallback(this);
			mSessionServiceIf = null;
		}
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	@Override
	public void onActivityResult (final int requestCode, final int resultCode, final Intent data) {
		CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode["+requestCode+"],resultCode["+resultCode+"]");

		// A result that arrives before the service interface exists is stored and replayed from
		// onServiceConnected.
		if (null == mSessionServiceIf) {
			mActivityResult = new ActivityResult(requestCode, resultCode, data);
			return;
		}

		mActivityResult = null;
		switch (requestCode) {
			// Request codes 1, 2 and 3 match startSigninActivity, startDiscoveryActivity and
			// startConnectingActivity.
			case 1: // START_SIGNIN
				if (resultCode == RESULT_OK) {
					// connect or start discovery
					doConnectAndStartGame(false);
				} else {
					// set initial ServerData
					mServerData = new CompanionUtilServerData("", "", "", 0);
					
					// set error and finish Activity
					CompanionUtilSigninData signin_data = null;
					if (null != data) {
						final Bundle extras = data.getExtras();
						if (null != extras) {
							signin_data = (CompanionUtilSigninData) extras.getSerializable("SigninData");
						}
					}
					if (null != signin_data	) {
						mServerData.setError(signin_data.getError());
						mServerData.setDetailError(signin_data.getDetailError());
					} else {
						mServerData.setError(resultCode);
						mServerData.setDetailError(0);
					}
					setResultAndFinish();
				}
				break;
			case 2: // START_DISCOVERY
				// isDiscoverySuccess also replaces mServerData with the discovered server, which
				// command 1 then hands to the service before connecting.
				if (isDiscoverySuccess(data)) {
					// Start Connecting Activity
					Map<String, Object> args = new ConcurrentHashMap<>();
					args.put("ServerData", mServerData);
					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_SERVERDATA, args);
					startConnectingActivity(false, false);
					
				} else {
					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
					// set result and finish Activity
					setResultAndFinish();
				}
				break;
			case 3: // START_CONNECTING
				// if mServerData is null, then replace empty ServerData 
				if (mServerData == null) {
					mServerData = new CompanionUtilServerData("", "", "", 0);
				}
				// ServerData returned by the connecting activity replaces the current one only
				// when present.
				if (null != data) {
					final CompanionUtilServerData server_data = (CompanionUtilServerData) data.getSerializableExtra("ServerData");
					if (null != server_data) {
						mServerData = server_data;
					}
				}
				if (resultCode == RESULT_OK) {
					if (null != data && null != data.getExtras()) {
						final Bundle extras = data.getExtras();
						// get and set running application name and connectable.
						final String application_name = extras.getString("runningAppName", null);
						mServerData.setRunningAppName(application_name);
						final String game_np_title_id = extras.getString("connectableGameNpTitleId", null);
						mServerData.setConnectableGameNpTitleId(game_np_title_id);
					}
					mServerData.setError(RESULT_OK);
					mServerData.setDetailError(0);
					// set result and finish Activity
					setResultAndFinish();
				} else if (resultCode == 3) {
					CompanionUtilLogUtil.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
					mServerData.setError(3);
					mServerData.setDetailError(data.getExtras().getInt("errorDetail"));
					// set result and finish
					setResultAndFinish();
				} else if (resultCode == 101) {
					mServerData.setError(0);
					mServerData.setDetailError(0);
					// restart service discovery
					startDiscoveryActivity(false);
				} else {
					mServerData.setError(0);
					mServerData.setDetailError(0);
					// set result and finish Activity
					setResultAndFinish();
				}
				break;
			default:
				CompanionUtilLogUtil.e(TAG, "onActivityResult default");
				break;
		}
	}

	/**
	 * Set high-order result and finish Activity
	 */
	public final void setResultAndFinish() {
		// The result code is always RESULT_OK at this level; success or failure is carried in the
		// ServerData error fields. mServerData must be non-null here, because getName is called on
		// it.
		final Intent intent = new Intent();
		intent.putExtra("ServerData", mServerData);
		setResult(RESULT_OK, intent);
		CompanionUtilLogUtil.d(TAG, "setResult ServerData["+mServerData.getName()+"]");
		finish();
	}
	
		
	/**
	 * Set no-network result and finish Activity
	 */
	public final void setNoNetworkResultAndFinish() {
		// Each request family returns its own data type under its own key, all with result code 3
		// and error 3. Codes 258 to 260 reach finish with no result set here.
		switch (mRequestCode) {
			case 261:
			case 262:
			case 263:
			case 264:
				final Intent intentSignin = new Intent();
				final CompanionUtilSigninData signingData = new CompanionUtilSigninData();
				signingData.setError(3);
				signingData.setDetailError(-2131228671);
				intentSignin.putExtra("SigninData", signingData);
				setResult(3, intentSignin);
				break;
			case 265:
			case 266:
			case 267:
				final Intent intentAuth = new Intent();
				final CompanionUtilAuthorizationCodeData authorizationData = new CompanionUtilAuthorizationCodeData();
				authorizationData.setError(3);
				authorizationData.setDetailError(-2131228671);
				intentAuth.putExtra("AuthorizationCodeData", authorizationData);
				setResult(3, intentAuth);
				break;
			case 256:
				final Intent intentServer = new Intent();
				final CompanionUtilServerData severData = new CompanionUtilServerData("", "", "", 0);
				severData.setError(3);
				severData.setDetailError(-2131228671);
				intentServer.putExtra("ServerData", severData);
				setResult(3, intentServer);
				break;
		}
		finish();
	}
	
	/**
	 * Check extras data
	 *  
	 * @param intent : Intent data
	 * @return true : successful, false : failed
	 */
	public final boolean isDiscoverySuccess (final Intent intent) {
		
		boolean result = false;
		
		try	{
			final Bundle extras = intent.getExtras();
			// A null intent, missing extras, missing ServerData or a wrong type all throw into the
			// catch, which leaves an empty ServerData with cleared errors.
			mServerData = (CompanionUtilServerData) extras.getSerializable("ServerData");
			CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getName());
			CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getIpAddress());
			CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getPort());
			
			// Success here is an error value of -1, not 0 or RESULT_OK, and it also needs the
			// service to be bound.
			if (mServerData.getError() == -1 &&
				null != mSessionServiceIf) {
				result = true;
			}
		} catch (final Exception e) {
			// set initial ServerData
			mServerData = new CompanionUtilServerData("", "", "", 0);
			
			// clear error
			mServerData.setError(0);
			mServerData.setDetailError(0);
			
			result = false;
		}
		return result;
	}
	
	/**
	 * Do connect process(without discovering) and start game
	 * @param animate : true with animation, false without
	 */
	public final void doConnectAndStartGame (boolean animate) {
		// Check whether the service still holds a live session
		final String sessionAlive[] = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SESSION_ALIVE, null);
		// The command returns the connected server's data; a non-empty array means a live session.
		final CompanionUtilStringArray sessionInfo = new CompanionUtilStringArray(sessionAlive);
		final boolean isConnected = !sessionInfo.isEmpty();

		// A known server connects directly. With no server but a live session, the server is taken
		// from the service. Otherwise discovery looks for one.
		if (mServerData != null) {
			startConnectingActivity(animate, isConnected);
		} else if (isConnected) { // no ServerData
			// Start Connecting Activity
			mServerData = mSessionServiceIf.getServerData();
			startConnectingActivity(animate, true);
		} else {
			// Start Discovery Activity
			startDiscoveryActivity(animate);
		}
	}
	
	/**
	 * Start signin activity
	 * @param animate : true with animation, false without
	 */
	public final void startSigninActivity (boolean animate) {
		// start signin activity
		final Intent sigin_intent = new Intent(this, CompanionUtilSigninActivity.class);
		
		// no animation
		if (!animate) {
			sigin_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		
		startActivityForResult(sigin_intent, 1);		
	}
	
	/**
	 * Start discovery activity
	 * @param animate : true with animation, false without
	 */
	public final void startDiscoveryActivity (boolean animate) {
		// start discovery activity
		final Intent discovery_intent = new Intent(this, CompanionUtilDiscoveryActivity.class);
		
		// no animation
		if (!animate) {
			discovery_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		
		startActivityForResult(discovery_intent, 2);		
	}
	
	/**
	 * Start connecting activity
	 * @param animate : true with animation, false without
	 * @param isConnected : does the service hold a live session?
	 */
	public final void startConnectingActivity (boolean animate, boolean isConnected) {
		Intent connecting_intent = new Intent(this, CompanionUtilConnectingActivity.class);
		// start_mode is 1 when the service already holds a live session, which goes straight to the
		// game boot, and 0 for a normal start.
		connecting_intent.putExtra("start_mode", isConnected ? 1 : 0);
		
		// no animation
		if (!animate) {
			connecting_intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		
		startActivityForResult(connecting_intent, 3);
	}

	@Override
	public void onResultReady (final int recv, final Object data)
	{
		CompanionUtilLogUtil.d(TAG, "onResultReady recv["+recv+"]");
	}
	
	/**
	 * Show network error dialog
	 */
	public final void showNetworkErrorDialog () {
		// Only one dialog is kept, so any earlier one is dismissed before a new one is shown.
		dismissAlertDialog();
		
		/** Get message string */
		final int msg_network_error	 = R_string("com_ralverio_companionutil_msg_error_network_connection"); 
		final int msg_ok			   = R_string("com_ralverio_companionutil_msg_ok");
		
		String message = getResources().getString(msg_network_error);		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(msg_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick (final DialogInterface dialog, final int which) {
				dismissAlertDialog();
				setNoNetworkResultAndFinish();
			}
		});
		// Cancel takes the same exit as OK, so the dialog always ends with a no-network result and
		// finish.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismissAlertDialog();
				setNoNetworkResultAndFinish();
			}
		});
		
		// No dialog is shown while the activity is finishing, and mAlertDialog then stays null.
		if (!isFinishing()) {
			mAlertDialog = builder.show();			
		}
	}
	
	/**
	 * Dismiss alert dialog
	 */
	public final void dismissAlertDialog () {
		if ( null != mAlertDialog ) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}
	
	/**
	 * Finish this Activity after specified time
	 * @param delay_millis : time to finish Activity
	 */
	public final void finishDelayed (final long delay_millis) {
		// activate Activity finish time 
		mOnFinishDelayed = true;
		// delay to finish Activity
		final Handler handler = new Handler();
		// mOnFinishDelayed is set before posting, so back works during the delay.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				CompanionUtilLogUtil.d(TAG, "finish call");			
				// Skips finish if the activity already finished during the delay.
				// overridePendingTransition(0, 0) removes the exit animation.
				if (!isFinishing()) {
					finish();
					overridePendingTransition(0, 0);
				}
			}
		}, delay_millis);
	}
}
