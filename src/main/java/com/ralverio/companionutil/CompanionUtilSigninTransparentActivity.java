/*
 * Signs the user in without a visible screen, then returns a CompanionUtilSigninData result to the
 * caller. onCreate checks the request code and binds the session service. Once the service
 * connects, runtime permissions are checked, then a silent OAuth sign-in is run through the shared
 * client; its callbacks either fetch the account on an AsyncTask and store token and account, or
 * hand off to CompanionUtilSigninActivity. mMode picks how server errors are mapped and which
 * detail code is reported, and mPsnError carries the last error into the dialog text and the
 * result. While the activity is started, a handler loop turns a loading image every 40 ms.
 */
package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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

public class CompanionUtilSigninTransparentActivity extends CompanionUtilBaseLegacyActivity implements ICompanionUtilSessionServiceCallback, ActivityCompat.OnRequestPermissionsResultCallback
{

    public static final String TAG = "CompanionUtilSigninTransparentActivity";
    /**
     * Posts message 1 for each spinner frame.
     */
    public final MyHandler mHandler = new MyHandler(this);
    /**
     * Set to OAUTH when the silent sign-in starts, to LOGIN when the account load starts, and back
     * to UNKNOWN before a hand-off; getErrorDetail, setPsnError(int, int) and terminate all branch
     * on it.
     */
    public Mode mMode = Mode.UNKNOWN;
    public ICompanionUtilSessionService mSessionServiceIf;
    public CompanionUtilOAuthClient mOAuthClient;
    public CompanionUtilAccountClient mAccountClient;
    public AccountLoadTask mAccountLoadTask;
    public AlertDialog mFailDialog;
    /**
     * After onCreate this is always one of 0x105 to 0x108: 0x106 makes doSignin skip the silent
     * attempt, and 0x108 turns every hand-off into a finish with result 7.
     */
    public int mRequestCode = 0;
    public int mPsnError = 0;
    /**
     * Grows by 12 degrees per frame, so one full turn takes 30 frames, which is 1.2 seconds at 40
     * ms a frame.
     */
    public float mDegree = 0.0F;
    /**
     * True only for a launch without a data URI and with type 0; when false, rotateProgressImage
     * returns without posting again, so the frame loop ends after one message.
     */
    public boolean mShowIndicator = false;
    /**
     * Decoded on the first frame and reused by all later frames.
     */
    public Bitmap mLoadingBitmap;
    /**
     * Kept apart from mSessionServiceIf because the binding exists before the service connects,
     * and still exists after a disconnect.
     */
    private boolean mServiceBound = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        CompanionUtilLogUtil.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mOAuthClient = CompanionUtilOAuthClient.INSTANCE;
        CompanionUtilNpConfig mNpConfig = new CompanionUtilNpConfig();
        // The account client is built from the name that the config returns for this context.
        mAccountClient = new CompanionUtilAccountClient(mNpConfig.getNpName(this));

        // A missing extra gives 0x105; any value outside 0x105 to 0x108, for example 0x109, also
        // becomes 0x105.
        int requestCode = getIntent().getIntExtra("request_code", 0x105);
        switch(requestCode) {
            case 0x105:
            case 0x106:
            case 0x107:
            case 0x108:
                mRequestCode = requestCode;
                break;
            default:
                mRequestCode = 0x105;
                break;
        }

        // Only a launch without a data URI starts sign-in; a launch with one finishes at once with
        // result 0.
        if (getIntent().getData() == null)
        {
            // Nothing else starts here: the sign-in flow begins in mConnection.onServiceConnected
            // once the bind completes.
            bindService(new Intent(this, CompanionUtilSessionService.class), mConnection, Context.BIND_AUTO_CREATE);
            mServiceBound = true;

            final int displayType = getIntent().getIntExtra("type", 0);
            if (getIntent().getBooleanExtra("hasStatusBarColor", false)) {
                //statusBar の色を設定
                setStatusBarTransparentColor();
            }
            // For any other type no layout is set and the spinner stays off.
            if(displayType == 0) {
                mShowIndicator = true;
                setContentView(R_layout("companionutil_layout_activity_signin_transparent"));
            }
        }
        else
        {
            finishResult(0, 0x80f80901, 0);
        }
    }

    @Override
    public void onPause()
    {
        CompanionUtilLogUtil.v(TAG, "onPause");
        super.onPause();
        // Cleanup runs here when the activity is finishing, so the task, dialog and binding go
        // before onDestroy; the later call in onDestroy does nothing a second time.
        if (isFinishing()) {
            terminate();
        }
    }

    @Override
    public void onStop()
    {
        CompanionUtilLogUtil.v(TAG, "onStop");
        super.onStop();
        // Stops the frame loop while the activity is not visible; onStart restarts it.
        mHandler.removeMessages(1);
    }

    @Override
    public void onStart()
    {
        CompanionUtilLogUtil.v(TAG, "onStart");
        super.onStart();
        // Removing first keeps a repeated onStart from running two frame loops at once.
        mHandler.removeMessages(1);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 40L);
    }

    @Override
    public void onDestroy()
    {
        CompanionUtilLogUtil.v(TAG, "onDestroy");
        super.onDestroy();
        mHandler.removeMessages(1);
        terminate();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Action 0 and key code 4 are KeyEvent.ACTION_DOWN and KEYCODE_BACK, so a back press
        // finishes with result 0 without reaching the default back handling.
        if ((event.getAction() == 0) && (event.getKeyCode() == 4))
        {
            finishResult(0, 0, 0);
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    public void onButtonCancelClick(View view)
    {
        // Gives the same cancel result as the back key: result 0 with no error codes.
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        finishResult(0, 0, 0);
    }

    @Override
    public void onResultReady(int resultCode, Object object)
    {
        // Only logs the service result; nothing in the sign-in flow here depends on it.
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + resultCode + "]");
    }

    /**
     * Runs once per frame from MyHandler. Each frame rotates the bitmap about its centre and then
     * scales it to fill the view; for example, a 100x100 bitmap in a 200x150 view is scaled by 2
     * across and 1.5 down.
     */
    public final void rotateProgressImage()
    {
        if (!mShowIndicator) {
            return;
        }
        ImageView imageView = findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
        if (imageView != null)
        {
            if (mLoadingBitmap == null) {
                mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_podracer_loading_blue"));
            }
            int bitmapWidth = mLoadingBitmap.getWidth();
            int bitmapHeight = mLoadingBitmap.getHeight();
            float viewWidth = (float)imageView.getWidth();
            float viewHeight = (float)imageView.getHeight();

            Matrix matrix = new Matrix();
            // The rotation is applied before the scale, so the pivot is given in bitmap
            // coordinates.
            matrix.postRotate(this.mDegree, bitmapWidth / 2.0F, bitmapHeight / 2.0F);
            matrix.postScale(viewWidth / bitmapWidth, viewHeight / bitmapHeight);

            this.mDegree += 12.0F;

            // The image matrix only takes effect with the MATRIX scale type.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);
        }

        // The next frame is posted even when the image view is not found; only onStop, onDestroy,
        // a finishing activity or mShowIndicator being false stop the loop.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 40L);
    }

    /**
     * LOGIN mode gets its own detail code; UNKNOWN and OAUTH return the default.
     */
    public final int getErrorDetail()
    {
        int errorDetail = 0x80f80a01;
        switch (mMode)
        {
            case LOGIN:
                errorDetail = 0x80f80b01;
                break;
        }
        return errorDetail;
    }

    /**
     * A non-zero HTTP status is treated as a server error and mapped by mode; with status 0 the
     * reason code is stored unchanged.
     */
    public final void setPsnError(@NonNull final CompanionUtilNpAccountManagerResult accountManagerResult)
    {
        int reasonCode = accountManagerResult.getReasonCode();
        int httpStatusCode = accountManagerResult.getVersaErrorHttpStatusCode();
        int versaErrorCode = accountManagerResult.getVersaErrorCode();

        if (httpStatusCode != 0 ) {
            setPsnError(httpStatusCode, versaErrorCode);
        } else {
            mPsnError = reasonCode;
        }
    }

    public final void setPsnError(int httpStatusCode, int versaErrorCode) {
        // LOGIN, the account fetch, uses the server mapping, and every other mode uses the
        // auth-server mapping; both take the error code first and the status second.
        switch (mMode)
        {
            case LOGIN:
                mPsnError = CompanionUtilSceServerError.
                        SCE_SERVER_ERROR_SERVER_JSON_CODE(versaErrorCode, httpStatusCode);
                break;
            default:
                mPsnError = CompanionUtilSceServerError.
                        SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(versaErrorCode, httpStatusCode);
                break;
        }
    }

    public final void setPsnError(int error)
    {
        this.mPsnError = error;
    }

    public final int getPsnError() {
        return this.mPsnError;
    }

    /**
     * Safe to call twice: clearing mSessionServiceIf and mServiceBound makes the second call do
     * nothing, so unbindService runs once.
     */
    public final void terminate()
    {
        // The task, dialog and OAuth cleanup only runs while the service is connected.
        if (mSessionServiceIf != null) {

            if (mAccountLoadTask != null){
                mAccountLoadTask.cancel(true);
                mAccountLoadTask = null;
            }

            if (mFailDialog != null){
                mFailDialog.dismiss();
                mFailDialog = null;
            }

            // Only OAUTH mode has a sign-in request pending in the OAuth client.
            if (mMode == Mode.OAUTH) {
                mOAuthClient.cancel();
            }
            // The callback is unregistered before the reference is dropped, so the service stops
            // calling onResultReady on this activity.
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        if (mServiceBound) {
            mServiceBound = false;
            unbindService(mConnection);
        }
    }

    public final void onErrorOccurred(boolean signout) {
        String msg = getResources().getString(R_string("com_ralverio_companionutil_msg_error_occurred")) + "\n";
        // The code is padded to eight upper-case hex digits; for example, 0x1a2b becomes
        // "(C-00001A2B)".
        msg += "(C-" + String.format(Locale.ENGLISH, "%08x", getPsnError()).toUpperCase(Locale.ENGLISH) + ")";
        onErrorOccurred(msg, signout);
    }


    public final void onErrorOccurred(String msg, final boolean signout)
    {
        // Only one error dialog can exist at a time; an error that arrives while one is shown is
        // dropped.
        if (mFailDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(msg);
            builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The field is cleared before acting, so a later error can open a new dialog.
                    if (mFailDialog != null) {
                        mFailDialog.dismiss();
                        mFailDialog = null;
                    }

                    // With signout set, the dialog leads to sign-in as another user; otherwise the
                    // activity finishes with result 3 and the stored error codes.
                    if (signout) {
                        doSigninAsAnotherUserProcess();
                    } else {
                        finishResult(3, getErrorDetail(), getPsnError());
                    }
                }
            });
            // Cancelling the dialog, for example by the back key, does the same as pressing OK.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (mFailDialog != null)
                    {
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
            // On a finishing activity no dialog is shown and mFailDialog stays null.
            if (!isFinishing()) {
                mFailDialog = builder.show();
            }
        }
    }

    /**
     * The result code is both the activity result and the error in SigninData. The code shown uses
     * -1 after storing the account, 0 for cancel, back or a data URI, 3 after an error dialog, 6
     * for missing permissions, and 7 when 0x108 blocks a hand-off.
     */
    public final void finishResult(final int result, final int error, final int psnError)
    {
        CompanionUtilLogUtil.i(TAG, "finishResult");

        Intent intent = new Intent();
        CompanionUtilSigninData signinData = new CompanionUtilSigninData();

        signinData.setError(result);
        signinData.setDetailError(error);
        signinData.setPsnError(psnError);

        intent.putExtra("SigninData", signinData);
        setResult(result, intent);

        finish();
    }

    public final void doSignin()
    {
        // Request 0x106 goes straight to sign-in as another user; every other code tries the
        // silent sign-in first.
        try {
            if (mRequestCode != 0x106) {
                doSigninProcessWithNoDisplay();
            } else {
                doSigninAsAnotherUserProcess();
            }
        } catch (ActivityNotFoundException e) {
            CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");
            setPsnError(0);
            onErrorOccurred(false);
        }
    }

    public final void doSigninProcess()
    {
        // A UI sign-in is needed. Unless 0x108 forbids it, this starts CompanionUtilSigninActivity
        // with 0x105 and ends with finish() rather than finishResult.
        if (mRequestCode != 0x108) {
            // Leaving OAUTH mode means terminate no longer cancels the OAuth client.
            mMode = Mode.UNKNOWN;
            launchActivity(0x105);
            finish();
        } else {
            finishResult(7, 0x80f80a01, 0);
        }
    }

    public final void doSigninAsAnotherUserProcess()
    {
        // Same as doSigninProcess, but it starts the sign-in activity with 0x106.
        if (mRequestCode != 0x108) {
            mMode = Mode.UNKNOWN;
            launchActivity(0x106);
            finish();
        } else {
            finishResult(7, 0x80f80a01, 0);
        }
    }

    public final void doSigninProcessWithNoDisplay()
    {
        // The mode is set before the request, so errors from it use the auth-server mapping and
        // terminate can cancel it. The result comes back in mSigninCallback, and exceptions in
        // mSigninExceptionCallback.
        mMode = Mode.OAUTH;
        mOAuthClient.signinWithNoDisplay(
                CompanionUtilStoreInitialInfo.getInstance().getClientId(),
                CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
                mSigninCallback, mSigninExceptionCallback);
    }


    public final void doAfterSigninProcess(final CompanionUtilOAuthToken token)
    {
        // From here on, errors use the server mapping and LOGIN's detail code.
        mMode = Mode.LOGIN;
        // The task is kept in a field so terminate can cancel it.
        mAccountLoadTask = new AccountLoadTask();
        mAccountLoadTask.execute(token);
    }

    public final void launchActivity(final int requestCode)
    {
        final Intent intent = new Intent(this, CompanionUtilSigninActivity.class);
        intent.addFlags(0x2000000);
        intent.putExtra("request_code", requestCode);
        startActivity(intent);
    }

    public final void preparePermissions() {
        // Either signs in when every permission is granted, asks for them with request code 100,
        // or finishes with result 6 when they cannot be requested.
        Set<String> requiredPermissions = mOAuthClient.getRequiredRuntimePermissions(this);

        if (CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, requiredPermissions)) {
            mOAuthClient.setup(this);
            doSignin();
        } else {
            if (CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this)) {
                CompanionUtilRuntimePermissionUtils.requestPermissions(this, requiredPermissions, 100);
            } else {
                finishResult(6, getErrorDetail(), 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean permissionGranted = CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
        boolean alreadySetNeverAskAgain = CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(this, permissions);

        CompanionUtilLogUtil.i(TAG, "onRequestPermissionsResult[" + requestCode + "][" + permissionGranted + "][" + alreadySetNeverAskAgain + "]");
        // Only request 100 from preparePermissions is handled; the never-ask-again flag is only
        // logged.
        if (requestCode == 100) {
            if (permissionGranted) {
                mOAuthClient.setup(this);
                doSignin();
            } else {
                finishResult(6, getErrorDetail(), 0);
            }
        }
    }

    private enum Mode
    {
        UNKNOWN, OAUTH, LOGIN
    }

    /**
     * Static, with a weak reference, so delayed frame messages do not keep a destroyed activity in
     * memory.
     */
    private static class MyHandler extends Handler
    {
        public final WeakReference<CompanionUtilSigninTransparentActivity> mActivity;

        private MyHandler(CompanionUtilSigninTransparentActivity activity)
        {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            CompanionUtilSigninTransparentActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            // No frames are drawn once the activity is finishing.
            if (activity.isFinishing()) {
                return;
            }

            switch(msg.what)
            {
                case 1:
                    activity.rotateProgressImage();
                    break;
            }
        }
    }

    public final ServiceConnection mConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");

            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();

            // If getService() returns null, the sign-in is never started, and the binding stays in
            // place until terminate.
            if (mSessionServiceIf == null)
            {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            }
            mSessionServiceIf.registerCallback(CompanionUtilSigninTransparentActivity.this);

            preparePermissions();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // mServiceBound is left true, so terminate still unbinds after a disconnect.
            if (mSessionServiceIf != null)
            {
                mSessionServiceIf.unregisterCallback(CompanionUtilSigninTransparentActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    /**
     * Fetches the account for the new access token off the main thread. onPostExecute then either
     * stores the result or reports the error that doInBackground saved with setPsnError.
     */
    private class AccountLoadTask extends AsyncTask<CompanionUtilOAuthToken, Void, CompanionUtilAccount>
    {

        public final String TAG = AccountLoadTask.class.getSimpleName();

        public CompanionUtilOAuthToken token;
        /**
         * Set only for HTTP error responses, so those failures send the user to sign in as another
         * user.
         */
        public boolean signoutOnFailure;

        @Override
        public CompanionUtilAccount doInBackground(CompanionUtilOAuthToken... params)
        {
            CompanionUtilLogUtil.i(TAG, "doInBackground");

            try {
                // Reset on each run before the fetch.
                signoutOnFailure = false;
                token = params[0];
                return mAccountClient.getAccount(token.accessToken);

            } catch (UnknownHostException unknownHostException) {
                CompanionUtilLogUtil.w(TAG, unknownHostException.getClass() + " : " + unknownHostException.getMessage());
                setPsnError(0x80f80807);

            } catch (SocketException socketException) {
                CompanionUtilLogUtil.w(TAG, socketException.getClass() + " : " + socketException.getMessage());
                setPsnError(0x80f80806);

            } catch (SocketTimeoutException socketTimeoutException) {
                CompanionUtilLogUtil.w(TAG, socketTimeoutException.getClass() + " : " + socketTimeoutException.getMessage());
                setPsnError(0x80f80804);

            } catch (CompanionUtilHttpResponseLoginException loginException) {
                CompanionUtilLogUtil.w(TAG, CompanionUtilHttpResponseLoginException.class + " : " + loginException.getMessage());
                signoutOnFailure = true;
                setPsnError(loginException.getStatusCode(), loginException.getErrorCode());

            } catch (CompanionUtilHttpResponseException COExcep) {
                CompanionUtilLogUtil.w(TAG, COExcep.getClass() + " : " + COExcep.getMessage());
                signoutOnFailure = true;
                setPsnError(COExcep.getStatusCode(), COExcep.getErrorCode());

            } catch (IOException ie) {
                CompanionUtilLogUtil.w(TAG, ie.getClass() + " : " + ie.getMessage());
                setPsnError(0x80f80901);
            }

            // Null tells onPostExecute to show an error; mPsnError has already been set by the
            // catch.
            return null;
        }

        @Override
        public void onCancelled()
        {
            CompanionUtilLogUtil.i(TAG, "onCancelled");
        }

        @Override
        public void onPostExecute(CompanionUtilAccount account)
        {
            CompanionUtilLogUtil.i(TAG, "onPostExecute:" + account);

            if (account == null) {
                // Without a network, signoutOnFailure is ignored: for example, an HTTP failure
                // while offline finishes with result 3 instead of re-signing in.
                if (CompanionUtilManager.isNetworkConnected(getApplicationContext())) {
                    onErrorOccurred(signoutOnFailure);
                } else {
                    onErrorOccurred(false);
                }
            } else {
                CompanionUtilStoreToken control_token = CompanionUtilStoreToken.getInstance();
                CompanionUtilStoreAccount control_account = CompanionUtilStoreAccount.getInstance();
                // A stored account id that differs from the fetched one means another user, so the
                // stored data is not overwritten; with no stored id the new account is accepted.
                if (control_account.getmAccountId() != null && !control_account.getmAccountId().equals(account.mAccountId)) {
                    doSigninAsAnotherUserProcess();
                } else {
                    // The token and digest are saved before finishing, so later isMatchDigest
                    // checks compare against this sign-in.
                    control_token.setToken(token);
                    CompanionUtilOAuthClient.setDigest(getApplicationContext(), token.digest);
                    control_account.setAccount(account);
                    finishResult(-1, 0, 0);
                }
            }
        }
    }

    public final AccountManagerCallback<Bundle> mSigninCallback = new AccountManagerCallback<Bundle>()
    {
        @Override
        public void run(AccountManagerFuture<Bundle> future)
        {

            try {
                if (isFinishing()) {
                    //これ以上callbackを通過させない
                    return;
                }

                CompanionUtilNpAccountManagerResult signinResult = new CompanionUtilNpAccountManagerResult();
                signinResult.parse(future);

                if (signinResult.isCanceled()) {  // キャンセルされた
                    finishResult(0, 0, 0);
                    return;
                }

                // The error is recorded before any branch, so each dialog below reports it, using
                // the auth-server mapping of OAUTH mode.
                setPsnError(signinResult);

                // result "intent" : 認証画面へ遷移させる
                if (signinResult.getHasIntent()) {
                    CompanionUtilLogUtil.w(TAG, "need to signin with UI");
                    doSigninProcess();
                    return;
                }

                // サービス終了
                if (signinResult.isServiceGone()) {
                    onErrorOccurred(getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_closed")), false);
                    return;
                }

                // メンテナンス中
                if (signinResult.isMaintenance()) {
                    onErrorOccurred(getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_maintenance")), false);
                    return;
                }

                // result "error"
                if (signinResult.isUnResolvableFailed()) {
                    onErrorOccurred(true);
                    return;
                }

                // 認証成功
                if (!signinResult.isFailed()) {
                    final CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
                    token.accessToken = signinResult.getAccessToken();
                    token.idToken = signinResult.getIdToken();
                    token.expirationDate = signinResult.getExpirationDate();
                    token.digest = signinResult.getDigest();

                    // digest 情報と所持している相違があった場合
                    if (!CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), token.digest)) {
                        // A digest that differs from the saved one is treated as another user; a
                        // matching digest goes on to the account load.
                        doSigninAsAnotherUserProcess();
                    } else {
                        doAfterSigninProcess(token);
                    }

                    return;
                }

                // result "failed"
                if (signinResult.isLowPowerConsumption()) {
                    // The SSO type is switched to 0 and the whole sign-in runs again.
                    CompanionUtilOAuthClient.INSTANCE.changeSsoTypes(0);
                    doSignin();
                    return;
                } else {
                    // Any other failure falls through to the error dialog below, with the code
                    // recorded earlier.
                    CompanionUtilLogUtil.w(TAG, "signin failed:" + signinResult.toString());
                }

            } catch (AuthenticatorException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(0x80f80d03);

            } catch (IOException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(0x80f80d04);
            }

            // Reached only for failed results and the two exceptions; every other branch returns
            // before this.
            onErrorOccurred(false);
        }
    };

    public final CompanionUtilSigninExceptionCallback mSigninExceptionCallback = new CompanionUtilSigninExceptionCallback()
    {

        @Override
        public void callbackCall(Exception e) {
            // Any exception other than the two checked types gets the default code; every case
            // then shows a dialog that finishes with result 3.
            int psnError = 0x80f80d05;
            if (e instanceof PackageManager.NameNotFoundException) {
                psnError = 0x80f80d01;
            } else if (e instanceof SecurityException) {
                psnError = 0x80f80d02;
            }

            setPsnError(psnError);
            onErrorOccurred(false);
        }
    };

}
