/*
 * Shows a screen where the user types an 8-character PIN, hands it to the session service for a
 * login retry, and reacts to the login result, a 60-second timeout or a socket disconnect. The
 * screen stays empty until the bound service connects and supplies server data; only then does
 * stateTransition build the INPUT layout. mState runs a small machine: INPUT to PROCESSING on
 * submit, then ERROR for a dialog, back to INPUT on retry, or FINISHING. Service callbacks and the
 * timeout all pass through MyHandler into onLoginResult. finishResult puts an errorDetail extra on
 * the result and force-closes the session for any non-OK result.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

public class CompanionUtilPinCodeActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback {
    public static final String TAG = CompanionUtilPinCodeActivity.class.getSimpleName();
    /**
     * Holds the typed text across layout rebuilds, because stateTransition(INPUT) re-inflates the
     * EditText and seeds it from this field. The retry dialog clears it.
     */
    public String mInputPincode = "";
    public EditText mEditText = null;
    public Button mButtonDone = null;
    public CompanionUtilServerData mServerData = null;
    /**
     * -1 means no state yet, so onConfigurationChanged skips the rebuild. Otherwise it holds one
     * of the ExtraState values 0 to 3.
     */
    public int mState = -1;
    /**
     * Non-null while a login dialog is showing; both show methods return at once if it is set, so
     * only one dialog can exist.
     */
    public AlertDialog mLoginFailDialog = null;
    public final MyHandler mHandler = new MyHandler(this);
    public ICompanionUtilSessionService mSessionServiceIf;
    /**
     * Set in onCreate from the stored info. When true, general login errors finish the activity at
     * once instead of showing a dialog.
     */
    public boolean isSystemCompanion = false;
    /**
     * Read later by the runnable posted in onWindowFocusChanged, so focus lost in the meantime
     * stops the keyboard request.
     */
    public boolean mHasFocus = false;
    /**
     * Converted error code passed back as the errorDetail extra when the activity finishes after
     * an error dialog.
     */
    public int mErrorDetail;
    public CompanionUtilProgressHorizontalView mProgressView;
    public final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");

            // The cast requires the service's local binder type, so the service must run in this
            // process.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            }
            // Registers before reading server data so later login results reach onResultReady.
            mSessionServiceIf.registerCallback(CompanionUtilPinCodeActivity.this);
            mServerData = mSessionServiceIf.getServerData();
            if (mServerData != null) {
                // INPUT needs mServerData for the toolbar title, so the first layout is built only
                // here, after the data is known.
                stateTransition(ExtraState.INPUT);
            } else {
                CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
                // No server data means no PIN screen can be shown, so the activity finishes with
                // result code 3 and this fixed detail value.
                finishResult(3, -2131228415);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilPinCodeActivity.this);
                // Clearing the reference makes MyHandler drop later messages and stops finish from
                // sending commands to a gone service.
                mSessionServiceIf = null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // to hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setStatusBarFullScreenDialogColor();
        // Keeps only the low four bits. For example, info 0x12 gives 2 (not a system companion),
        // while 0x10 gives 0 (system companion).
        int deviceType = CompanionUtilStoreApplicationInfo.getInstance().getInfo() & 0xf;
        if (deviceType == 0) {
            isSystemCompanion = true;
        } else {
            isSystemCompanion = false;
        }

        Intent intent = new Intent(this, CompanionUtilSessionService.class);
        // BIND_AUTO_CREATE starts the service if needed. onServiceConnected then drives the first
        // state change.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the keyboard tied to the current EditText before stateTransition replaces the
        // layout for the new configuration.
        if (mState == ExtraState.INPUT) {
            InputMethodManager immInput = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            immInput.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        if (mState != -1) {
            // Re-runs the current state to re-inflate its layout. In INPUT, prevState equals
            // INPUT, so the keyboard is not forced up again, and the text comes back from
            // mInputPincode.
            stateTransition(mState);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        // Posting through a new Handler delays the keyboard request until after this callback
        // returns. mHasFocus is checked again when the request runs.
        Handler handler = new Handler();
        Message msg = Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                if (mHasFocus) {
                    if (mState == ExtraState.INPUT) {
                        InputMethodManager immInput = (InputMethodManager) CompanionUtilPinCodeActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                        //noinspection ConstantConditions
                        immInput.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
                    }
                }
            }
        });
        handler.sendMessage(msg);
    }

    public void onButtonCancelClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        // A cancelled result is not RESULT_OK, so finishResult also force-closes the session.
        finishResult(RESULT_CANCELED);
    }

    public void onButtonSendClick(@SuppressWarnings("unused") View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonSendClick");
        onInputTextDone();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // Back is handled on key down and consumed, so the result is a cancel with the
                    // session force-closed, not a plain finish.
                    finishResult(RESULT_CANCELED);
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mEditText != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        // A pause alone leaves the 60-second timer running. It is removed only when the activity
        // is actually finishing.
        if (this.isFinishing() == true) {
            mHandler.removeMessages(MyHandler.MSG_TIMEOUT);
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

        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        // Unbinds unconditionally because onCreate always binds.
        unbindService(mConnection);

        // Drops queued results and timers so none arrive after destruction.
        mHandler.removeMessages(MyHandler.MSG_LOGIN_RESULT);
        mHandler.removeMessages(MyHandler.MSG_TIMEOUT);
        mHandler.removeMessages(MyHandler.MSG_SOCKET_DISCONNECTED);

        if (mProgressView != null) {
            mProgressView.onDestroy();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        CompanionUtilLogUtil.i(TAG, "X:" + event.getX() + ",Y:" + event.getY());

        // Tapping outside the input while in INPUT hides the keyboard.
        if (mState == ExtraState.INPUT) {
            InputMethodManager immInput = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            immInput.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void finish() {
        // finishResult and the pass-code hand-off set FINISHING before calling finish, so they
        // skip this block. Only a direct finish force-closes the session here.
        if (mState != ExtraState.FINISHING) {
            stateTransition(ExtraState.FINISHING);

            if (mSessionServiceIf != null) {
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
            }
        }
        super.finish();
    }

    @Override
    public void onResultReady(final int result, final Object data) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + result + "]");
        Message msg = mHandler.obtainMessage();
        switch (result) {
            case 0:
                msg.what = MyHandler.MSG_LOGIN_RESULT;
                msg.obj = data;
                mHandler.sendMessage(msg);
                break;

            case 8:
                msg.what = MyHandler.MSG_SOCKET_DISCONNECTED;
                msg.obj = data;
                mHandler.sendMessage(msg);
                break;

            default:
                break;
        }
    }

    /**
     * Static, and holds the activity through a WeakReference, so queued messages such as the
     * 60-second timeout do not keep a destroyed activity in memory.
     */
    private static class MyHandler extends Handler {
        static final int MSG_LOGIN_RESULT = 1;
        static final int MSG_TIMEOUT = 2;
        static final int MSG_SOCKET_DISCONNECTED = 3;
        public final WeakReference<CompanionUtilPinCodeActivity> mActivity;

        public MyHandler(CompanionUtilPinCodeActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

            CompanionUtilPinCodeActivity activity = mActivity.get();
            // Messages are dropped once the activity is collected, finishing, or disconnected from
            // the service, so handlers can assume a live service.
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
                case MSG_LOGIN_RESULT:
                    activity.onLoginResult(msg.obj);
                    break;

                case MSG_TIMEOUT:
                    activity.onLoginTimeout();
                    break;

                case MSG_SOCKET_DISCONNECTED:
                    activity.onSocketDisconnected();
                    break;
            }
        }
    }

    /**
     * The INPUT layout has no progress view, so any earlier one is destroyed. The PROCESSING
     * layout's progress view is looked up and kept in mProgressView.
     */
    public void setMyContentView(int state) {
        if (state == ExtraState.INPUT) {
            setContentView(R_layout("companionutil_layout_activity_pincode_input"));
            if (mProgressView != null) {
                mProgressView.onDestroy();
                mProgressView = null;
            }
        } else if (state == ExtraState.PROCESSING) {
            //progress bar
            setContentView(R_layout("companionutil_layout_activity_pincode_processing"));
            mProgressView = (CompanionUtilProgressHorizontalView) findViewById(R_id("com_ralverio_companionutil_id_login_processing_loading_image"));
        }
    }

    /**
     * mState is updated before the switch, so any callback during the rebuild sees the new state.
     * ERROR and FINISHING only release the progress view and keep the current layout. An unknown
     * state is turned into FINISHING.
     */
    public final void stateTransition(int nextState) {
        int prevState = mState;
        mState = nextState;

        switch (nextState) {
            case ExtraState.FINISHING:
                if (mProgressView != null) {
                    mProgressView.onDestroy();
                    mProgressView = null;
                }
                break;

            case ExtraState.ERROR:
                if (mProgressView != null) {
                    mProgressView.onDestroy();
                    mProgressView = null;
                }
                break;

            case ExtraState.INPUT:
                setMyContentView(nextState);
                Toolbar toolbar = findViewById(R_id("com_ralverio_companionutil_toolbar"));
                if (toolbar != null) {
                    setSupportActionBar(toolbar);
                    //noinspection ConstantConditions
                    toolbar.setTitle(mServerData.getName());
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onButtonCancelClick(null);
                        }
                    });
                }

                mEditText = findViewById(R_id("com_ralverio_companionutil_id_pincode_edit_text"));
                // Restores the kept text with the caret at its end. The watcher is attached after
                // this, so the restore does not fire it.
                mEditText.setText(mInputPincode);
                mEditText.setSelection(mInputPincode.length());
                mEditText.setOnEditorActionListener(new PincodeEditorAction());
                mEditText.addTextChangedListener(new PincodeTextWatcher());

                mButtonDone = findViewById(R_id("com_ralverio_companionutil_id_send_button"));
                // Send is enabled only for exactly 8 characters. For example, restoring "1234567"
                // leaves it disabled.
                if (isValidInputText(mInputPincode) == true) {
                    //noinspection ConstantConditions
                    mButtonDone.setEnabled(true);
                } else {
                    //noinspection ConstantConditions
                    mButtonDone.setEnabled(false);
                }

                mEditText.requestFocus();
                // The keyboard is forced only when INPUT is first entered, not when a
                // configuration change rebuilds the same state.
                if (prevState != ExtraState.INPUT) {
                    InputMethodManager immInput =
                            (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                    immInput.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
                }
                break;

            case ExtraState.PROCESSING:
                InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                // PROCESSING is reached only from requestLogin, which runs from INPUT, so
                // mEditText still refers to the input layout's field here.
                inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                setMyContentView(nextState);
                Toolbar toolbar2 = findViewById(R_id("com_ralverio_companionutil_toolbar"));
                if (toolbar2 != null) {
                    setSupportActionBar(toolbar2);
                    //noinspection ConstantConditions
                    toolbar2.setTitle(mServerData.getName());
                    toolbar2.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onButtonCancelClick(null);
                        }
                    });
                }

                // Resets the animation and starts it, since the view was just inflated.
                if (mProgressView != null) {
                    mProgressView.initialize();
                    mProgressView.setVisibility(View.VISIBLE);
                    mProgressView.onStart();
                }
                break;

            default:
                mState = ExtraState.FINISHING;
                break;
        }
    }

    /**
     * Ignored unless in INPUT with exactly 8 characters. The field is disabled and made
     * unfocusable so the text cannot change while the request is pending.
     */
    public final void onInputTextDone() {
        if (mEditText != null && mState == ExtraState.INPUT) {
            String inputText = mEditText.getText().toString();
            if (isValidInputText(inputText) == true) {
                InputMethodManager inputManager =
                        (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                mEditText.setEnabled(false);
                mEditText.setFocusable(false);
                requestLogin(inputText);
            }
        }
    }

    public final void onLoginResult(Object data) {
        CompanionUtilPacketLoginResult pkt = (CompanionUtilPacketLoginResult) data;
        int result = pkt.getResult();
        // After FINISHING every result is ignored. Outside PROCESSING a result is dropped unless
        // it carries 0x00000803, the code that onLoginTimeout and onSocketDisconnected create, so
        // those two are acted on even from INPUT or ERROR.
        if (mState == ExtraState.FINISHING) {
            return;
        } else if (mState != ExtraState.PROCESSING && result != 0x00000803) {
            return;
        }

        // 60sec check
        mHandler.removeMessages(MyHandler.MSG_TIMEOUT);

        // success
        if (result == 0) {
            finishResult(RESULT_OK);
            return;
        }

        switch (result) {
            // wrong pin-code
            case 23:
            // Codes 23 and 26 allow another try. showLoginErrorRetry returns to INPUT with an
            // empty field once the dialog closes.
            case 26:
                showLoginErrorRetry(result);
                break;

            // switch to pass code input
            case 22:
                {
                    // FORWARD_RESULT makes the pass-code activity's result go to this activity's
                    // caller. FINISHING is set before finish, so finish does not force-close the
                    // session.
                    Intent intent = new Intent(this, CompanionUtilPassCodeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    stateTransition(ExtraState.FINISHING);
                    this.finish();
                }
                break;

            default:
                // other errors
                if (isSystemCompanion) {
                    // A system companion finishes at once with result 3. Otherwise showLoginError
                    // shows the message first and finishes with the same code when the dialog
                    // closes.
                    mErrorDetail = CompanionUtilResult.convertErrorCode(result);
                    finishResult(3, mErrorDetail);
                } else {
                    showLoginError(result);
                }
                break;
        }
    }

    //Login timeout (60 seconds)
    public final void onLoginTimeout() {
        CompanionUtilPacketLoginResult pkt;
        // Creates a result with code 0x00000803. That code is not 0, 22, 23 or 26, so
        // onLoginResult handles it in the default error branch.
        pkt = new CompanionUtilPacketLoginResult(0x00000803, 0);
        onLoginResult(pkt);
    }

    public final void onSocketDisconnected() {
        CompanionUtilPacketLoginResult pkt;
        pkt = new CompanionUtilPacketLoginResult(0x00000803, 0);
        onLoginResult(pkt);
    }

    public final void requestLogin(String inputText) {
        // PROCESSING is set first because onLoginResult drops most results that arrive in any
        // other state.
        stateTransition(ExtraState.PROCESSING);
        CompanionUtilStoreAccount uniqueInfo = CompanionUtilStoreAccount.getInstance();
        uniqueInfo.setPinCode(inputText);
        uniqueInfo.setPassCode("");

        // The PIN is stored in the account store and any pass code is cleared before the service
        // is told to retry the login.
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_RETRY_LOGIN, null);
        // Arms the 60000 ms timeout. It is cancelled by an accepted result, by onPause while
        // finishing, and by onDestroy.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MyHandler.MSG_TIMEOUT), 60000);
    }

    public final void showLoginErrorRetry(int result) {
        // Does nothing while a dialog is already up, so a repeated error cannot stack dialogs.
        if (mLoginFailDialog == null) {
            stateTransition(ExtraState.ERROR);

            String errorMes = CompanionUtilLogUtilErrorString.getStringForLogin(this, result);
            if (result == 23) {
                // Code 23 replaces the generic login message with the wrong-number text.
                errorMes = getResources().getString(R_string("com_ralverio_companionutil_msg_comp_error_wrong_number_entered"));
            }
            mErrorDetail = CompanionUtilResult.convertErrorCode(result);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(errorMes);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                    dismissAlertDialog();
                    // The OK button and cancelling both clear the PIN and reset the dialog field
                    // before rebuilding INPUT, so the user starts over with Send disabled.
                    mInputPincode = "";
                    mLoginFailDialog = null;
                    stateTransition(ExtraState.INPUT);
                }
            };
            builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), listener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(@SuppressWarnings("unused") DialogInterface dialog) {
                    dismissAlertDialog();
                    mInputPincode = "";
                    mLoginFailDialog = null;
                    stateTransition(ExtraState.INPUT);
                }
            });
            // No dialog is shown on a finishing activity. mLoginFailDialog then stays null.
            if (this.isFinishing() == false) {
                mLoginFailDialog = builder.show();
            }
        }
    }

    public final void showLoginError(int result) {
        // Unlike the retry variant, both OK and cancel end the activity with result 3 and the
        // converted error detail.
        if (mLoginFailDialog == null) {
            stateTransition(ExtraState.ERROR);

            String errorMes = CompanionUtilLogUtilErrorString.getStringForLogin(this, result);
            mErrorDetail = CompanionUtilResult.convertErrorCode(result);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(errorMes);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                    dismissAlertDialog();
                    finishResult(3, mErrorDetail);
                }
            };
            builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), listener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(@SuppressWarnings("unused") DialogInterface dialog) {
                    dismissAlertDialog();
                    finishResult(3, mErrorDetail);
                }
            });
            if (this.isFinishing() == false) {
                mLoginFailDialog = builder.show();
            }
        }
    }

    public final void dismissAlertDialog() {
        // Safe to call when no dialog is showing; afterwards the show methods can create a new
        // one.
        if (mLoginFailDialog != null) {
            mLoginFailDialog.dismiss();
            mLoginFailDialog = null;
        }
    }

    private class PincodeTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence string, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence string, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable string) {
            CompanionUtilLogUtil.d(TAG, "afterTextChanged");
            // Every edit is copied into mInputPincode so a layout rebuild can restore it, and Send
            // is re-enabled as the text reaches or leaves 8 characters.
            mInputPincode = string.toString();
            if (isValidInputText(mInputPincode) == true) {
                //noinspection ConstantConditions
                mButtonDone.setEnabled(true);
            } else {
                //noinspection ConstantConditions
                mButtonDone.setEnabled(false);
            }
        }
    }

    private class PincodeEditorAction implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(@SuppressWarnings("unused") TextView textView, int actionId, KeyEvent event) {

            CompanionUtilLogUtil.d(TAG, "onEditorAction:actionId = " + actionId + " event = " + (event == null ? "null" : event));
            // Submits on an Enter key event or on any IME action other than unspecified, and
            // consumes the event. onInputTextDone still applies the 8-character check.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId != EditorInfo.IME_ACTION_UNSPECIFIED) {
                CompanionUtilLogUtil.d(TAG, "onEditorAction check");
                onInputTextDone();
                return true;
            }
            return false;
        }
    }

    public final boolean isValidInputText(String string) {
        // Only the length is checked: null or any length other than 8 fails, whatever the
        // characters.
        return string != null && string.length() == 8;
    }

    public final void finishResult(int result) {
        // Passes 0 as the error detail.
        finishResult(result, 0);
    }

    public final void finishResult(int result, int errorDetail) {
        // The FINISHING guard makes this run once, so a second call such as back pressed during an
        // error is ignored. Any result other than RESULT_OK force-closes the session, and
        // errorDetail is always put in the extras.
        if (mState != ExtraState.FINISHING) {
            CompanionUtilLogUtil.i(TAG,"finishResult");
            stateTransition(ExtraState.FINISHING);

            if (result != RESULT_OK) {
                if (mSessionServiceIf != null) {
                    mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
                }
            }
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("errorDetail", errorDetail);
            intent.putExtras(bundle);
            setResult(result, intent);
            this.finish();
        }
    }

    // Extra state definition
    private static class ExtraState {
        static final int INPUT = 0;        // Input
        static final int PROCESSING = 1;   // Processing
        static final int ERROR = 2;        // Error
        static final int FINISHING = 3;    // Finishing
    }
}
