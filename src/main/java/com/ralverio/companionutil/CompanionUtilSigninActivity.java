/*
 * Runs a sign-in screen that binds to the session service, checks runtime permissions, then signs
 * in through the OAuth client and loads the account before returning a CompanionUtilSigninData
 * result. Binding leads to onServiceConnected, which registers this activity as the service
 * callback and calls preparePermissions. That leads to doSignin, and the account-manager reply
 * arrives in mSigninCallback. A token whose digest matches starts AccountLoadTask, which stores
 * the token, digest and account and finishes with RESULT_OK; a new digest or a different account
 * restarts sign-in as another user. mMode tracks the current stage and decides how errors are
 * mapped, and each failure shows one dialog whose dismissal either retries as another user or
 * finishes with the error codes.
 */
package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilAccountClient;
import com.ralverio.companionutil.web.CompanionUtilNpAccountManagerResult;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Set;

public class CompanionUtilSigninActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = "CompanionUtilSigninActivity";
    /**
     * Drives the spinning loading image with message 1; the handler holds the activity weakly, so
     * queued messages do not keep a destroyed activity reachable.
     */
    public final MyHandler mHandler = new MyHandler(this);
    public ICompanionUtilSessionService mSessionServiceIf;
    public CompanionUtilOAuthClient mOAuthClient;
    public CompanionUtilAccountClient mAccountClient;
    /**
     * Stays UNKNOWN until the first sign-in call, is OAUTH while the account manager is signing
     * in, and is LOGIN while the account is loaded; error mapping, getErrorDetail and terminate
     * all branch on it.
     */
    public Mode mMode = Mode.UNKNOWN;
    public AccountLoadTask mAccountLoadTask;
    public AlertDialog mFailDialog;
    /**
     * Holds one of 261 to 264; 262 selects the another-user path in doSignin and is forced once
     * that path runs, so a later retry stays on it.
     */
    public int mRequestCode = 0;
    /**
     * Last error code recorded by any setPsnError overload; it is shown in the dialog and returned
     * by finishResult.
     */
    public int mPsnError = 0;
    public Bitmap mLoadingBitmap;
    /**
     * Grows by 12 on each frame and is never reset, so the spinner keeps turning from where it
     * stopped across onStop and onStart.
     */
    public float mDegree = 0;
    /**
     * Set only after bindService, so unbindService runs once and only when a binding exists.
     */
    private boolean mServiceBound = false;
    private enum Mode {UNKNOWN, OAUTH, LOGIN}

    /**
     * Message 1 is the only one acted on; it is dropped once the activity is gone or finishing,
     * which stops the rotation loop.
     */
    private static class MyHandler extends Handler {
        public final WeakReference<CompanionUtilSigninActivity> mActivity;

        private MyHandler(CompanionUtilSigninActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilSigninActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    activity.rotateProgressImage();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binding completes asynchronously, so the sign-in flow starts here rather than in onCreate.
     */
    public final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            // With no service the flow stops here and the screen keeps spinning until the user
            // cancels.
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            }
            mSessionServiceIf.registerCallback(CompanionUtilSigninActivity.this);

            // Runs only after the callback is registered, so service replies during sign-in reach
            // this activity.
            preparePermissions();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilSigninActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    /**
     * Loads the account for a token off the main thread and, back on the main thread, either
     * commits the sign-in or reports the error.
     */
    private class AccountLoadTask extends AsyncTask<CompanionUtilOAuthToken, Void, CompanionUtilAccount> {
        public final String TAG = AccountLoadTask.class.getSimpleName();
        /**
         * True only for HTTP response errors from the server; network failures leave it false, so
         * the error dialog then finishes instead of retrying as another user.
         */
        public boolean signoutOnFailure;
        public CompanionUtilOAuthToken token;

        @Override
        public CompanionUtilAccount doInBackground(CompanionUtilOAuthToken... tokens) {
            CompanionUtilLogUtil.i(TAG, "doInBackground");

            try {
                signoutOnFailure = false;
                token = tokens[0];
                return mAccountClient.getAccount(token.accessToken);
            } catch (UnknownHostException e) {
                CompanionUtilLogUtil.w(TAG, String.valueOf(e.getClass()) + " : " + e.getMessage());
                setPsnError(-2131228665);
            } catch (SocketException e) {
                CompanionUtilLogUtil.w(TAG, String.valueOf(e.getClass()) + " : " + e.getMessage());
                setPsnError(-2131228666);
            } catch (SocketTimeoutException e) {
                CompanionUtilLogUtil.w(TAG, String.valueOf(e.getClass()) + " : " + e.getMessage());
                setPsnError(-2131228668);
            } catch (CompanionUtilHttpResponseLoginException e) {
                CompanionUtilLogUtil.w(TAG, String.valueOf(CompanionUtilHttpResponseLoginException.class) + " : " + e.getMessage());
                signoutOnFailure = true;
                setPsnError(e.getStatusCode(), e.getErrorCode());
            } catch (CompanionUtilHttpResponseException e) {
                CompanionUtilLogUtil.w(TAG, String.valueOf(e.getClass()) + " : " + e.getMessage());
                signoutOnFailure = true;
                setPsnError(e.getStatusCode(), e.getErrorCode());
            } catch (IOException e) {
                CompanionUtilLogUtil.w(TAG, String.valueOf(e.getClass()) + " : " + e.getMessage());
                setPsnError(-2131228415);
            }

            return null;
        }

        @Override
        public void onCancelled() {
            CompanionUtilLogUtil.i(TAG, "onCancelled");
        }

        @Override
        public void onPostExecute(CompanionUtilAccount account) {
            CompanionUtilLogUtil.i(TAG, "onPostExecute:" + account);
            if (account == null) {
                if (CompanionUtilManager.isNetworkConnected(getApplicationContext())) {
                    onErrorOccurred(signoutOnFailure);
                } else {
                    onErrorOccurred(false);
                }
                return;
            }

            CompanionUtilStoreToken token_store = CompanionUtilStoreToken.getInstance();
            CompanionUtilStoreAccount account_store = CompanionUtilStoreAccount.getInstance();

            /* a different account than the stored one signs in again as another user */
            if (account_store.getmAccountId() != null && !account_store.getmAccountId().equals(account.mAccountId)) {
                doSigninAsAnotherUserProcess();
                return;
            }

            // The token, digest and account are saved only after the account-id check, so a
            // mismatch leaves the stored data untouched.
            token_store.setToken(token);
            CompanionUtilOAuthClient.setDigest(getApplicationContext(), token.digest);
            account_store.setAccount(account);

            finishResult(Activity.RESULT_OK, 0, 0);
        }
    }

    /**
     * Handles the account-manager reply. Checks run in a fixed order: cancel, UI needed, service
     * closed, maintenance, unresolvable failure, success, low-power retry; anything left, and any
     * exception, ends in the error dialog without sign-out.
     */
    public final AccountManagerCallback<Bundle> mSigninCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // Ignores replies that arrive after the screen started finishing, so no dialog or
                // second result is produced.
                if (isFinishing()) {
                    return;
                }
                CompanionUtilNpAccountManagerResult result = new CompanionUtilNpAccountManagerResult();
                result.parse(future);

                if (result.isCanceled()) {
                    finishResult(RESULT_CANCELED, 0, 0);
                    return;
                }
                // Recorded before the branches below so every error dialog shows the code from
                // this reply.
                setPsnError(result);
                if (result.getHasIntent()) {
                    CompanionUtilLogUtil.w(TAG, "need to signin with UI");
                    doSigninProcess();
                    return;
                }
                if (result.isServiceGone()) {
                    onErrorOccurred(getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_closed")),
                            false);
                    return;
                }
                if (result.isMaintenance()) {
                    onErrorOccurred(getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_maintenance")),
                            false);
                    return;
                }
                // Passes true, so confirming the dialog restarts sign-in as another user instead
                // of finishing.
                if (result.isUnResolvableFailed()) {
                    onErrorOccurred(true);
                    return;
                }
                // A new token is built from the reply; a digest that no longer matches the stored
                // one is treated as a user change.
                if (!result.isFailed()) {
                    CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
                    token.accessToken = result.getAccessToken();
                    token.idToken = result.getIdToken();
                    token.expirationDate = result.getExpirationDate();
                    token.digest = result.getDigest();
                    /* logging-in as another user process
                       if the digest for account is different from before */
                    if (CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), token.digest)) {
                        doAfterSigninProcess(token);
                    } else {
                        doSigninAsAnotherUserProcess();
                    }
                    return;
                }
                // Switches the SSO type to 0 and repeats doSignin, which keeps the current request
                // code and so the same path.
                if (result.isLowPowerConsumption()) {
                    CompanionUtilOAuthClient.INSTANCE.changeSsoTypes(0);
                    doSignin();
                    return;
                }
                CompanionUtilLogUtil.w(TAG, "signin failed:" + result.toString());
            } catch (AuthenticatorException e) {
                CompanionUtilLogUtil.e(TAG, String.valueOf(e.getClass()) + ":" + e.getMessage());
                setPsnError(-2131227389);
            } catch (IOException e) {
                CompanionUtilLogUtil.e(TAG, String.valueOf(e.getClass()) + ":" + e.getMessage());
                setPsnError(-2131227388);
            }
            // Reached both by a failed reply with no other match and by the two caught exceptions.
            onErrorOccurred(false);
        }
    };

    /**
     * Maps exceptions thrown while starting sign-in to error codes: NameNotFoundException and
     * SecurityException get their own codes and every other exception gets the default.
     */
    public final CompanionUtilSigninExceptionCallback mSigninExceptionCallback = new CompanionUtilSigninExceptionCallback() {
        @Override
        public void callbackCall(final Exception e) {
            int psnError = -2131227387;
            if (e instanceof PackageManager.NameNotFoundException) {
                psnError = -2131227391;
            } else if (e instanceof SecurityException) {
                psnError = -2131227390;
            }
            setPsnError(psnError);
            onErrorOccurred(false);
            return;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionUtilLogUtil.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which runs further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mOAuthClient = CompanionUtilOAuthClient.INSTANCE;
        mAccountClient = new CompanionUtilAccountClient(new CompanionUtilNpConfig().getNpName(this));

        // Any request code outside 261 to 264, including a missing extra, falls back to 261.
        int request_code = getIntent().getIntExtra("request_code", 261);
        switch (request_code) {
            case 261:
            case 262:
            case 263:
            case 264:
                mRequestCode = request_code;
                break;
            default:
                mRequestCode = 261;
                break;
        }

        // An intent that carries data is refused at once; the early return skips binding and
        // layout, and terminate later finds nothing to release.
        if (getIntent().getData() == null) {
            bindService(new Intent(this, CompanionUtilSessionService.class), mConnection, Context.BIND_AUTO_CREATE);
            mServiceBound = true;
        } else {
            finishResult(Activity.RESULT_CANCELED, -2131228415, 0);
            return;
        }

        setStatusBarColor();

        setContentView(R_layout("companionutil_layout_activity_signin"));
        Toolbar toolbar = findViewById(R_id("com_ralverio_companionutil_toolbar"));
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonCancelClick(null);
                }
            });
        }
    }

    @Override
    public void onPause() {
        CompanionUtilLogUtil.v(TAG, "onPause");
        super.onPause();
        if (isFinishing()) {
            terminate();
        }
    }

    @Override
    public void onStop() {
        CompanionUtilLogUtil.v(TAG, "onStop");
        super.onStop();
        mHandler.removeMessages(1);
    }

    @Override
    public void onStart() {
        CompanionUtilLogUtil.v(TAG, "onStart");
        super.onStart();
        mHandler.removeMessages(1);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 40);
    }

    @Override
    public void onDestroy() {
        CompanionUtilLogUtil.v(TAG, "onDestroy");
        super.onDestroy();
        mHandler.removeMessages(1);
        terminate();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK) ) {
            finishResult(Activity.RESULT_CANCELED, 0, 0);
            // Returning false without calling super keeps the back key from also running the
            // default back handling after the result is set.
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    public void onButtonCancelClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        finishResult(Activity.RESULT_CANCELED, 0, 0);
    }

    /**
     * Service results are only logged; the sign-in flow does not wait on them.
     */
    @Override
    public void onResultReady(int result_code, Object reply_message) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + result_code + "]");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hasAllPermission = CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
        boolean isAlreadySetNeverAskAgain = CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(this, permissions);
        CompanionUtilLogUtil.i(TAG, "onRequestPermissionsResult[" + requestCode + "]["+ hasAllPermission + "][" + isAlreadySetNeverAskAgain + "]");

        // Only the request code 100 used by preparePermissions is handled; a refusal finishes with
        // result 6 and the stage-specific detail code.
        if (requestCode == 100) {
            if (hasAllPermission) {
                mOAuthClient.setup(this);
                doSignin();
            } else {
                finishResult(6, getErrorDetail(), 0);
            }
        }
    }

    /**
     * Redraws the loading image at the next angle and always schedules the next frame 40 ms later,
     * so one turn takes 30 frames or 1.2 s; onStop removes the pending frame.
     */
    public final void rotateProgressImage() {
        ImageView iv = findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
        if (iv != null) {
            if (mLoadingBitmap == null) {
                mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_podracer_loading_blue"));
            }
            int bitmap_width = mLoadingBitmap.getWidth();
            int bitmap_height = mLoadingBitmap.getHeight();
            float iv_width = iv.getWidth();
            float iv_height = iv.getHeight();

            Matrix mtx = new Matrix();
            // The bitmap is rotated about its own centre, then scaled to the view, e.g. a 100x100
            // bitmap in a 200x300 view gets factors 2 and 3.
            mtx.postRotate(mDegree, bitmap_width / 2f, bitmap_height / 2f);
            mtx.postScale(iv_width / bitmap_width, iv_height / bitmap_height);
            mDegree += 12;

            iv.setScaleType(ImageView.ScaleType.MATRIX);
            iv.setImageMatrix(mtx);
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 40);
    }

    /**
     * LOGIN gets its own detail code; OAUTH and UNKNOWN share the default.
     */
    public final int getErrorDetail() {
        int error_detail = -2131228159;
        switch (mMode) {
            case LOGIN:
                error_detail = -2131227903;
                break;
            case OAUTH:
            default:
                break;
        }
        return error_detail;
    }

    /**
     * A non-zero HTTP status means a server error whose code is derived from status and error
     * code; otherwise the plain reason code is kept.
     */
    public final void setPsnError(CompanionUtilNpAccountManagerResult result) {
        int code = result.getReasonCode();
        int http_status_code = result.getVersaErrorHttpStatusCode();
        int error_code = result.getVersaErrorCode();
        if (http_status_code != 0) {
            setPsnError(http_status_code, error_code);
        } else {
            mPsnError = code;
        }
    }

    /**
     * The same status and error code are mapped by the login-server helper during LOGIN and by the
     * auth-server helper in every other mode.
     */
    public final void setPsnError(int http_status_code, int error_code) {
        switch (mMode) {
            case LOGIN:
                mPsnError = CompanionUtilSceServerError.SCE_SERVER_ERROR_SERVER_JSON_CODE(error_code, http_status_code);
                break;
            case OAUTH:
            default:
                mPsnError = CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(error_code, http_status_code);
                break;
        }
    }

    public final void setPsnError(int error) {
        mPsnError = error;
    }

    public final int getPsnError() {
        return mPsnError;
    }

    /**
     * Cleans up only while the service interface is set and clears it at the end, and releases the
     * binding once, so a second call from onPause and onDestroy does nothing.
     */
    public final void terminate() {
        if (mSessionServiceIf != null) {
            if (mAccountLoadTask != null) {
                mAccountLoadTask.cancel(true);
                mAccountLoadTask = null;
            }
            if (mFailDialog != null) {
                mFailDialog.dismiss();
                mFailDialog = null;
            }

            switch (mMode) {
                case OAUTH:
                    mOAuthClient.cancel();
                    break;
                case LOGIN:
                case UNKNOWN:
                default:
                    break;
            }

            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        if (mServiceBound) {
            mServiceBound = false;
            unbindService(mConnection);
        }
    }

    /**
     * Formats the error as 8 uppercase hex digits of its two's-complement value, e.g. 255 gives
     * "(C-000000FF)" and -1 gives "(C-FFFFFFFF)".
     */
    public final void onErrorOccurred(boolean signout) {
        String error_msg = getResources().getString(R_string("com_ralverio_companionutil_msg_error_occurred"))
                + "\n";
        String error = "(C-" + String.format(Locale.ENGLISH, "%08x", getPsnError()).toUpperCase(Locale.ENGLISH) + ")";
        error_msg += error;
        onErrorOccurred(error_msg, signout);
    }

    /**
     * Only one dialog exists at a time: while one is set, later errors are dropped with their
     * message and sign-out flag. OK and cancel behave the same, clearing the dialog first so a new
     * one can appear.
     */
    public final void onErrorOccurred(String error_msg, final boolean signout) {
        if (mFailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(error_msg);
            builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mFailDialog != null) {
                        mFailDialog.dismiss();
                        mFailDialog = null;
                    }
                    if (signout) {
                        /* retry logging-in as another user process
                           after resetting by calling SERVICE_COMMAND_FORCE_CLOSE */
                        doSigninAsAnotherUserProcess();
                    } else {
                        finishResult(3, getErrorDetail(), getPsnError());
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    if (mFailDialog != null) {
                        mFailDialog.dismiss();
                        mFailDialog = null;
                    }
                    if (signout) {
                        doSigninAsAnotherUserProcess();
                    } else {
                        finishResult(3, getErrorDetail(), getPsnError());
                    }
                }
            });
            // No dialog is shown while finishing; mFailDialog then stays null.
            if (!isFinishing()) {
                mFailDialog = builder.show();
            }
        }
    }

    /**
     * Returns the codes both as the activity result and as a serialized CompanionUtilSigninData
     * extra named "SigninData", then finishes; onPause then runs terminate.
     */
    public final void finishResult(int result_code, int detail_error_code, int psn_error) {
        CompanionUtilLogUtil.i(TAG, "finishResult");
        Intent intent = new Intent();
        CompanionUtilSigninData signin_data = new CompanionUtilSigninData();
        signin_data.setError(result_code);
        signin_data.setDetailError(detail_error_code);
        signin_data.setPsnError(psn_error);
        intent.putExtra("SigninData", signin_data);

        setResult(result_code, intent);
        finish();
    }

    public final void doSignin() {
        try {
            // ActivityNotFoundException from either path is reported with error code 0, shown as
            // "(C-00000000)", and finishes without sign-out.
            if (mRequestCode != 262) {
                doSigninProcess();
            } else {
                doSigninAsAnotherUserProcess();
            }
        } catch (ActivityNotFoundException e) {
            CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");
            setPsnError(0);
            onErrorOccurred(false);
        }
    }

    /**
     * Starts a normal sign-in with the stored client id and secret; the reply goes to
     * mSigninCallback and start-up exceptions go to mSigninExceptionCallback.
     */
    public final void doSigninProcess() {
        mMode = Mode.OAUTH;
        mOAuthClient.signin(CompanionUtilStoreInitialInfo.getInstance().getClientId(),
                CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
                mSigninCallback, mSigninExceptionCallback);
    }

    /**
     * Forces the session to close when the service is connected, wipes the stored token, account
     * and digest, then signs in asking for another user.
     */
    public final void doSigninAsAnotherUserProcess() {
        if (mSessionServiceIf != null) {
            CompanionUtilLogUtil.d(TAG, "doSigninAsAnotherUserProcess SERVICE_COMMAND_FORCE_CLOSE");
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
        }

        CompanionUtilStoreToken.getInstance().clear();
        CompanionUtilStoreAccount.getInstance().clear();
        CompanionUtilOAuthClient.clearDigest(getApplicationContext());

        // Setting 262 keeps later doSignin calls, such as the low-power retry, on this path.
        mRequestCode = 262;
        mMode = Mode.OAUTH;
        mOAuthClient.signinWithAnotherUser(CompanionUtilStoreInitialInfo.getInstance().getClientId(),
                CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
                mSigninCallback, mSigninExceptionCallback);
    }

    /**
     * LOGIN mode makes account-loading errors use the login-server mapping and the login detail
     * code; the task is kept so terminate can cancel it.
     */
    public final void doAfterSigninProcess(CompanionUtilOAuthToken token){
        mMode = Mode.LOGIN;
        mAccountLoadTask = new AccountLoadTask();
        mAccountLoadTask.execute(token);
    }

    /**
     * Signs in at once when every permission the OAuth client needs is already granted; setup
     * always runs before doSignin.
     */
    public final void preparePermissions() {
        Set<String> permissions = mOAuthClient.getRequiredRuntimePermissions(this);
        boolean hasAllPermission = CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, permissions);
        if (hasAllPermission) {
            mOAuthClient.setup(this);
            doSignin();
            return;
        }

        // When requesting is possible the flow resumes in onRequestPermissionsResult with code
        // 100; otherwise it finishes with result 6.
        boolean request = CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this);
        if (request) {
            int requestCode = 100;
            CompanionUtilRuntimePermissionUtils.requestPermissions(this, permissions, requestCode);
            return;
        }
        finishResult(6, getErrorDetail(), 0);
    }
}
