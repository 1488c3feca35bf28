/*
 * Runs a four-digit passcode login screen that talks to a bound session service and returns a
 * result code with an "errorDetail" extra to its caller. mState drives the screen: 0 is digit
 * entry, 1 is the processing view while a login is pending, 2 is the error-dialog state, and 3 is
 * finished. The input UI is built only after the service connects and supplies server data.
 * Service callbacks are passed through MyHandler, which routes login results, timeouts and
 * disconnects into onLoginResult. That method either finishes, resets entry for a retry, or shows
 * an error.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

public class CompanionUtilPassCodeActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback {
	public static final String TAG = CompanionUtilPassCodeActivity.class.getSimpleName();

	/**
	 * Consumes left/right D-pad keys so the cursor cannot move within a field. On the release of
	 * Delete in a focused field, it clears the earlier field and moves focus back to it. Delete
	 * still returns false, so the field's own default handling also runs.
	 */
	private static class PasscodeOnKeyListener implements View.OnKeyListener {

		public EditText mOwnEditText = null;
		// the field to move back to on delete
		public EditText mNextEditText = null;

		public PasscodeOnKeyListener(EditText own, EditText prev) {
			mOwnEditText = own;
			mNextEditText = prev;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				result = true;
				break;
			case KeyEvent.KEYCODE_DEL:
				// Acting only on ACTION_UP means one Delete press clears at most one earlier
				// field, rather than once for the press and again for the release.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (mOwnEditText.isFocused()) {
						if (mNextEditText != null) {
							mNextEditText.setText("");
							mNextEditText.requestFocus();
						}
					}
				}
				break;
			}
			return result;
		}

	}

	/**
	 * Keeps the typed digit in mInputChars and replaces the visible text with "*". It then
	 * advances focus and tries to submit once every slot is filled.
	 */
	private class PasscodeTextWatcher implements TextWatcher {

		public EditText mOwnEditText;
		public EditText mNextEditText;
		public int mIndex;

		/**
		 * Set just before the field's text is overwritten with "*", because that write fires
		 * afterTextChanged again; the flag makes that second call return at once and resets
		 * itself.
		 */
		public boolean mSkipOnTextChangedTrig = false;

		public PasscodeTextWatcher(int index, EditText own, EditText next) {
			mIndex = index;
			mOwnEditText = own;
			mNextEditText = next;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			CompanionUtilLogUtil.d(TAG, "afterTextChanged");
			if (mSkipOnTextChangedTrig == true) {
				mSkipOnTextChangedTrig = false;
				return;
			}

			updateWarning();

			// Each index has a matching asterisk image whose resource id ends in that index. Index
			// 3 looks up "com_ralverio_companionutil_id_passcode_asterisk3".
			int asanivId = getResources().getIdentifier("com_ralverio_companionutil_id_passcode_asterisk" + mIndex,
					"id", getPackageName());
			ImageView ivAsanis = (ImageView) findViewById(asanivId);
			if (s.length() == 0) {
				// Zero marks an empty slot. onInputTextDone relies on this, because a zero char
				// fails the digit check.
				mInputChars[mIndex - 1] = 0;

				ivAsanis.setVisibility(View.INVISIBLE);
			} else {
				// Example: typing '7' into field 2 stores '7' at mInputChars[1]. The field then
				// shows "*", asterisk 2 appears, focus moves to field 3, and a submit is
				// attempted.
				mInputChars[mIndex - 1] = s.charAt(0);

				mSkipOnTextChangedTrig = true;

				mOwnEditText.setText("*");

				ivAsanis.setVisibility(View.VISIBLE);

				// Keeps the caret after the single "*" character.
				mOwnEditText.setSelection(1);

				if (mNextEditText != null) {
					mNextEditText.requestFocus();
				}

				// Called after every non-empty entry; login only starts once all four slots hold
				// digits.
				onInputTextDone();
			}
		}

	}

	/**
	 * Holds the real digits for the four fields, indexed 0 to 3. It survives a layout rebuild and
	 * is replaced by a zeroed array on a retry.
	 */
	public char[] mInputChars = new char[4];

	/**
	 * True after a retryable login failure. It swaps the instruction text for the warning until
	 * the user edits a field.
	 */
	public boolean mFailRetry = false;

	public CompanionUtilServerData mServerData = null;

	public CompanionUtilProgressHorizontalView mProgressView;

	/**
	 * -1 until the service connects. The default case of stateTransition turns any unknown state
	 * into 3.
	 */
	public int mState = -1;
	public final MyHandler mHandler = new MyHandler(this);
	public EditText mEditText1;
	public EditText mEditText2;
	public EditText mEditText3;
	public EditText mEditText4;
	public AlertDialog mLoginFailDialog;
	public TextView mInstructionView;
	public TextView mInstructionWarningView;
	public boolean mHasFocus = false;
	public boolean mIsSystemCompanion = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setStatusBarFullScreenDialogColor();

		int appInfo = CompanionUtilStoreApplicationInfo.getInstance().getInfo();
		// mIsSystemCompanion is true only when the low four bits of the stored app info are all
		// zero. It later decides between finishing at once and showing an error dialog.
		if ((appInfo & 0xf) == 0) {
			mIsSystemCompanion = true;
		} else {
			mIsSystemCompanion = false;
		}

		// BIND_AUTO_CREATE starts the service if needed. The UI appears only after
		// onServiceConnected runs stateTransition(0).
		Intent sessionServcieIntent = new Intent(this, CompanionUtilSessionService.class);
		bindService(sessionServcieIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebuilding the entry layout is queued as a state-transition message instead of being
		// done inline. Removing earlier type-4 messages first collapses repeated configuration
		// changes into one rebuild.
		if (mState == 0) {
			Message message = mHandler.obtainMessage();
			message.what = 4; // stateTransition
			// Autoboxed to Integer; the handler casts it back and rebuilds only if the state is
			// still 0.
			message.obj = 0;
			mHandler.removeMessages(4);
			mHandler.sendMessage(message);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		mHasFocus = hasFocus;

		// Posting defers showSoftInput until after the focus change has been handled. The check
		// runs then, so the keyboard opens only if the window still has focus and entry is active.
		Handler handler = new Handler();
		Message message = Message.obtain(handler, new Runnable() {
			@Override
			public void run() {
				if (mHasFocus == true && mState == 0) {
					showSoftInput();
				}
			}
		});
		handler.sendMessage(message);
	}

	public void onButtonCancelClick(View v) {
		CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
		finishResult(RESULT_CANCELED);
	}

	public void onClickPasscodeArea(View v) {
		CompanionUtilLogUtil.d(TAG, "onClickPasscodeArea");
		showSoftInput();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();

		boolean result = false;
		switch (keyCode) {
		// Back cancels on ACTION_DOWN and consumes the event. ACTION_UP and every other key fall
		// through to the default dispatch.
		case KeyEvent.KEYCODE_BACK:
			switch (action) {
			case KeyEvent.ACTION_DOWN:
				finishResult(RESULT_CANCELED);
				result = true;
				break;
			case KeyEvent.ACTION_UP:
				break;
			}
			break;
		}

		if (result == false) {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hides the keyboard when leaving the screen during entry. If the activity is finishing, a
		// pending login-timeout message is also dropped.
		if (mState == 0) {
			hideSoftInput();
		}

		if (isFinishing() == true) {
			mHandler.removeMessages(2);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mProgressView != null) {
			mProgressView.onStop();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mProgressView != null) {
			mProgressView.onStart();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mProgressView != null) {
			mProgressView.onDestroy();
		}
		// Unregisters before unbinding, so the service no longer calls back into a destroyed
		// activity. Pending handler messages of all four kinds are then removed.
		if (mSessionServiceIf != null) {
			mSessionServiceIf.unregisterCallback(this);
			mSessionServiceIf = null;
		}
		unbindService(mConnection);
		mHandler.removeMessages(MyHandler.MSG_KEY_RESULT_READY);
		mHandler.removeMessages(MyHandler.MSG_LOGIN_TIMEOUT);
		mHandler.removeMessages(MyHandler.MSG_KEY_SOCKET_DISCONNECTED);
		mHandler.removeMessages(MyHandler.MSG_KEY_STATE_TRANSITION);
	}

	@Override
	public void finish() {
		// finishResult moves to state 3 before it calls finish, so this block runs only when
		// finish is reached by some other path. That path also sends the force-close command.
		if (mState != 3) {
			stateTransition(3);
			if (mSessionServiceIf != null) {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
			}
		}

		super.finish();
	}

	/**
	 * Null until the service connects, and again after a disconnect or onDestroy. MyHandler
	 * ignores every message while it is null.
	 */
	public ICompanionUtilSessionService mSessionServiceIf = null;
	public final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");

			// Assumes the binder is the service's own SessionServiceBinder, as returned for this
			// same-process binding.
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();

			if (mSessionServiceIf == null) {
				CompanionUtilLogUtil.e(TAG, "getService() is failed");
			} else {
				mSessionServiceIf.registerCallback(CompanionUtilPassCodeActivity.this);

				// Server data provides the toolbar title. Without it the screen closes at once
				// with result code 3 and a fixed error detail.
				mServerData = mSessionServiceIf.getServerData();
				if (mServerData != null) {
					stateTransition(0);
				} else {
					CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
					finishResult(3, -2131228415);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

			if (mSessionServiceIf != null) {
				mSessionServiceIf.unregisterCallback(CompanionUtilPassCodeActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

	/**
	 * Forwards only received types 0 and 8 to the handler, and ignores all others. Handling
	 * therefore happens in handler order on the thread that created the activity.
	 */
	@Override
	public void onResultReady(int receivedType, Object responseData) {
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + receivedType + "]");

		Message message = mHandler.obtainMessage();

		switch (receivedType) {
		case 0:
			message.what = MyHandler.MSG_KEY_RESULT_READY;
			message.obj = responseData;
			mHandler.sendMessage(message);
			break;
		case 8:
			message.what = MyHandler.MSG_KEY_SOCKET_DISCONNECTED;
			message.obj = responseData;
			mHandler.sendMessage(message);
			break;
		}
	}

	/**
	 * Holds the activity through a WeakReference, so queued or delayed messages do not keep it
	 * alive. A message is dropped when the activity is gone, finishing, or no longer has a
	 * service.
	 */
	private static class MyHandler extends Handler {
		final static int MSG_KEY_RESULT_READY = 1;
		final static int MSG_LOGIN_TIMEOUT = 2;
		final static int MSG_KEY_SOCKET_DISCONNECTED = 3;
		final static int MSG_KEY_STATE_TRANSITION = 4;

		public final WeakReference<CompanionUtilPassCodeActivity> mActivity;

		public MyHandler(CompanionUtilPassCodeActivity activity) {
			mActivity = new WeakReference<CompanionUtilPassCodeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");
			CompanionUtilPassCodeActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			if (activity.isFinishing() == true) {
				return;
			}
			if (activity.mSessionServiceIf == null) {
				return;
			}

			switch (msg.what) {
			case MSG_KEY_RESULT_READY:
				activity.onLoginResult(msg.obj);
				break;
			case MSG_LOGIN_TIMEOUT:
				activity.onLoginTimeout();
				break;
			case MSG_KEY_SOCKET_DISCONNECTED:
				activity.onSocketDisconnected();
				break;
			case MSG_KEY_STATE_TRANSITION:
				int state = (Integer) msg.obj;
				// A rebuild queued for one state is skipped if the state has changed since it was
				// posted.
				if (activity.mState == state) {
					activity.stateTransition(state);
				}
				break;
			}
		}
	}

	/**
	 * Called from each field's text watcher. Once a field is edited after a failed retry, it swaps
	 * the warning back to the instruction text and clears the flag.
	 */
	public final void updateWarning() {
		if (mFailRetry) {
			mFailRetry = false;
			mInstructionView.setVisibility(RelativeLayout.VISIBLE);
			mInstructionWarningView.setVisibility(RelativeLayout.GONE);
		}
	}

	/**
	 * State 0 loads the entry layout and releases any progress view. State 1 loads the processing
	 * layout and looks up its progress view. Other states keep the current layout.
	 */
	public void setMyContentView(int state) {
		if (state == 0) {
			setContentView(R_layout("companionutil_layout_activity_passcode_input"));
			if (mProgressView != null) {
				mProgressView.onDestroy();
				mProgressView = null;
			}
		} else if (state == 1) {
			setContentView(R_layout("companionutil_layout_activity_passcode_processing"));
			mProgressView = (CompanionUtilProgressHorizontalView) findViewById(R_id("com_ralverio_companionutil_id_login_processing_loading_image"));
		}
	}

	/**
	 * Records the previous state before switching, because states 2 and 3 hide the keyboard only
	 * when leaving entry. Layout, toolbar and listeners are rebuilt on each entry into states 0
	 * and 1.
	 */
	public final void stateTransition(int state) {
		int beforeState = mState;
		mState = state;
		switch (mState) {
		case 0:
			setMyContentView(state);

			Toolbar toolbar0 = (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
			if (toolbar0 != null) {
				setSupportActionBar(toolbar0);
				toolbar0.setTitle(mServerData.getName());
				toolbar0.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CompanionUtilPassCodeActivity.this.onButtonCancelClick(null);
					}
				});
			}

			mEditText1 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text1"));
			mEditText2 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text2"));
			mEditText3 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text3"));
			mEditText4 = (EditText) findViewById(R_id("com_ralverio_companionutil_id_passcode_edit_text4"));
			mInstructionView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_passcode_instruction"));
			mInstructionWarningView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_passcode_warning"));

			// Each watcher knows its 1-based index and the field to focus next; the last field has
			// no next.
			mEditText1.addTextChangedListener(new PasscodeTextWatcher(1, mEditText1, mEditText2));
			mEditText2.addTextChangedListener(new PasscodeTextWatcher(2, mEditText2, mEditText3));
			mEditText3.addTextChangedListener(new PasscodeTextWatcher(3, mEditText3, mEditText4));
			mEditText4.addTextChangedListener(new PasscodeTextWatcher(4, mEditText4, null));

			// Each key listener gets the field before it, so Delete can step back; the first field
			// has none.
			mEditText1.setOnKeyListener(new PasscodeOnKeyListener(mEditText1, null));
			mEditText2.setOnKeyListener(new PasscodeOnKeyListener(mEditText2, mEditText1));
			mEditText3.setOnKeyListener(new PasscodeOnKeyListener(mEditText3, mEditText2));
			mEditText4.setOnKeyListener(new PasscodeOnKeyListener(mEditText4, mEditText3));

			if (mFailRetry) {
				mInstructionView.setVisibility(RelativeLayout.GONE);
				mInstructionWarningView.setVisibility(RelativeLayout.VISIBLE);
			} else {
				mInstructionView.setVisibility(RelativeLayout.VISIBLE);
				mInstructionWarningView.setVisibility(RelativeLayout.GONE);
			}

			mEditText1.requestFocus();
			// Restoring saved digits fires the new watchers, which mask each digit again and move
			// focus forward. After a retry the array is all zeros, so the fields stay empty.
			if (mInputChars[0] != 0) {
				mEditText1.setText(String.valueOf(mInputChars[0]));
			}
			if (mInputChars[1] != 0) {
				mEditText2.setText(String.valueOf(mInputChars[1]));
			}
			if (mInputChars[2] != 0) {
				mEditText3.setText(String.valueOf(mInputChars[2]));
			}
			if (mInputChars[3] != 0) {
				mEditText4.setText(String.valueOf(mInputChars[3]));
			}

			showSoftInput();
			break;
		case 1:
			// The keyboard is hidden before the layout is replaced, while the entry fields are
			// still attached.
			hideSoftInput();

			setMyContentView(state);

			Toolbar toolbar1 = (Toolbar) findViewById(R_id("com_ralverio_companionutil_toolbar"));
			if (toolbar1 != null) {
				setSupportActionBar(toolbar1);
				toolbar1.setTitle(mServerData.getName());
				toolbar1.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CompanionUtilPassCodeActivity.this.onButtonCancelClick(null);
					}
				});
			}

			if (mProgressView != null) {
				mProgressView.initialize();
				mProgressView.setVisibility(View.VISIBLE);
				mProgressView.onStart();
			}

			break;
		case 2:
			if (mProgressView != null) {
				mProgressView.onDestroy();
				mProgressView = null;
			}

			if (beforeState == 0) {
				hideSoftInput();
			}

			break;
		case 3:
			if (mProgressView != null) {
				mProgressView.onDestroy();
				mProgressView = null;
			}

			if (beforeState == 0) {
				hideSoftInput();
			}

			break;
		default:
			mState = 3;
			break;
		}
	}

	/**
	 * Returns early until the entry fields exist. It otherwise opens the keyboard for the focused
	 * field, or for field 1 if none has focus.
	 */
	public final void showSoftInput() {
		if (mEditText1 == null || mEditText2 == null || mEditText3 == null || mEditText4 == null) {
			return;
		}

		EditText et = null;
		if (mEditText1.isFocused()) {
			et = mEditText1;
		} else if (mEditText2.isFocused()) {
			et = mEditText2;
		} else if (mEditText3.isFocused()) {
			et = mEditText3;
		} else if (mEditText4.isFocused()) {
			et = mEditText4;
		} else {
			// default focus
			et = mEditText1;
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Uses the same field choice as showSoftInput. Its window token is needed to close the
	 * keyboard.
	 */
	public final void hideSoftInput() {
		if (mEditText1 == null || mEditText2 == null || mEditText3 == null || mEditText4 == null) {
			return;
		}

		EditText et = null;
		if (mEditText1.isFocused()) {
			et = mEditText1;
		} else if (mEditText2.isFocused()) {
			et = mEditText2;
		} else if (mEditText3.isFocused()) {
			et = mEditText3;
		} else if (mEditText4.isFocused()) {
			et = mEditText4;
		} else {
			// default focus
			et = mEditText1;
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	public final void onInputTextDone() {
		if (mState == 0) {
			// Example: {'1','2',0,'4'} yields a string containing a zero char, which fails
			// isValidInputText, so no login starts.
			String inputText = new String(mInputChars);
			if (isValidInputText(inputText)) {
				requestLogin(inputText);
			}
		}
	}

	/**
	 * Ignores results once finished. A result is handled while logging in, or when it carries
	 * 2051, the code built by onLoginTimeout and onSocketDisconnected. Code 0 succeeds, code 24
	 * clears the digits for another try, and any other code either finishes at once or shows the
	 * error dialog.
	 */
	public final void onLoginResult(Object responseData) {
		final CompanionUtilPacketLoginResult result = (CompanionUtilPacketLoginResult) responseData;
		int resultCode = result.getResult();
		if (mState == 3) {
			return;
		}
		// only handled while logging in, or on timeout/disconnect
		if (!((mState == 1) || (resultCode == 2051))) {
			return;
		}

		// Cancels the 60-second timeout, so a late timeout cannot produce a second result.
		mHandler.removeMessages(MyHandler.MSG_LOGIN_TIMEOUT);

		switch (resultCode) {
		case 0:
			finishResult(RESULT_OK);
			break;
		case 24:
			showLoginErrorRetry(resultCode);
			break;
		// Example: a 2051 disconnect while the error dialog is open finishes at once when
		// mIsSystemCompanion is true. Otherwise showLoginError returns early because a dialog
		// already exists.
		default:
			if (mIsSystemCompanion) {
				mErrorDetail = CompanionUtilResult.convertErrorCode(resultCode);
				finishResult(3, mErrorDetail);
			} else {
				showLoginError(resultCode);
			}
			break;
		}
	}

	public final void onLoginTimeout() {
		onLoginResult(new CompanionUtilPacketLoginResult(2051, 0));
	}

	public final void onSocketDisconnected() {
		onLoginResult(new CompanionUtilPacketLoginResult(2051, 0));
	}

	/**
	 * Switches to the processing view first and stores the passcode in the account store with an
	 * empty pin. It then asks the service to retry login and starts the timeout.
	 */
	public final void requestLogin(String educhatPasscode) {
		stateTransition(1); // LOGIN

		CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
		account.setPinCode("");
		account.setPassCode(educhatPasscode);

		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_RETRY_LOGIN, null);

		// 60000 ms, so with no answer onLoginTimeout runs 60 seconds later.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MyHandler.MSG_LOGIN_TIMEOUT),
				60000L);
	}

	public final void showLoginErrorRetry(int resultCode) {
		mFailRetry = true;
		// A fresh array is all zeros, so stateTransition(0) rebuilds the fields empty with the
		// warning visible.
		mInputChars = new char[4];
		stateTransition(0);
	}

	/**
	 * Error detail returned to the caller. It is set from the result code before a finish or
	 * dialog and read when the dialog is closed.
	 */
	public int mErrorDetail;

	public final void showLoginError(int resultCode) {
		// Only one dialog is shown at a time. Later calls return while one is open.
		if (mLoginFailDialog != null) {
			return;
		}
		stateTransition(2); // LOGIN_ERROR
		String messageString = CompanionUtilLogUtilErrorString.getStringForLogin(this, resultCode);
		mErrorDetail = CompanionUtilResult.convertErrorCode(resultCode);

		// Both OK and cancel clear mLoginFailDialog and finish with result code 3 and
		// mErrorDetail.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.CompanionUtil_Theme_DialogAlert);

		builder.setMessage(messageString);

		builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (mLoginFailDialog != null) {
							mLoginFailDialog.dismiss();
							mLoginFailDialog = null;
						}
						finishResult(3, mErrorDetail);
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mLoginFailDialog != null) {
					mLoginFailDialog.dismiss();
					mLoginFailDialog = null;
				}
				finishResult(3, mErrorDetail);
			}
		});

		// Skips showing the dialog if the activity is already finishing, to avoid attaching it to
		// a closing window.
		if (isFinishing() == false) {
			mLoginFailDialog = builder.show();
		}
	}

	public final boolean isValidInputText(String str) {
		if (str == null) {
			return false;
		}
		// The range covers ASCII '0' to '9', and the length must be exactly 4. "1234" passes,
		// while "123" and "12a4" fail.
		if (str.matches("^[\\u0030-\\u0039]+$") && str.length() == 4) {
			return true;
		}
		return false;
	}

	public final void finishResult(int resultCode) {
		finishResult(resultCode, 0);
	}

	/**
	 * Guarded on state 3, so only the first call sets a result and finishes. Any non-OK result
	 * also force-closes the service session before returning.
	 */
	public final void finishResult(int resultCode, int errorDetail) {
		if (mState == 3) {
			return;
		}
		CompanionUtilLogUtil.i(TAG, "finishResult");
		stateTransition(3);
		if (resultCode != RESULT_OK) {
			if (mSessionServiceIf != null) {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
			}
		}

		Intent intent = new Intent();
		Bundle extras = new Bundle();
		// The caller always receives "errorDetail"; it is 0 when called through the one-argument
		// overload.
		extras.putInt("errorDetail", errorDetail);
		intent.putExtras(extras);

		setResult(resultCode, intent);
		finish();
	}

}
