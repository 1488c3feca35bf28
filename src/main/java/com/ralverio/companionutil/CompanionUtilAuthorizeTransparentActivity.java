/*
 * Runs a transparent sign-in step that obtains an authorization code from CompanionUtilOAuthClient
 * and hands it back to the caller through setResult. onCreate checks the request code and binds
 * CompanionUtilSessionService; once the binding arrives, onServiceConnected registers this
 * activity and calls preparePermissions. That method either sets up the client and calls
 * doAuthorize, or asks for runtime permissions and continues from onRequestPermissionsResult. The
 * two authorization callbacks read the outcome, record it in mPsnError, and then finish with a
 * result, hand off to CompanionUtilAuthorizeActivity, retry as another user, or show a failure
 * dialog. Meanwhile mHandler spins the loading image every 40 ms while the activity is started,
 * and terminate releases the dialog, any pending request and the binding.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.ralverio.companionutil.web.CompanionUtilNpAccountManagerResult;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Set;

/**
 * The class to sign-in/sign-out psn account.
 */
public class CompanionUtilAuthorizeTransparentActivity extends CompanionUtilBaseLegacyActivity implements ICompanionUtilSessionServiceCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = CompanionUtilAuthorizeTransparentActivity.class.getSimpleName();

    /**
     * Holds the activity only weakly; message what 1 is the animation tick that
     * rotateProgressImage keeps re-posting.
     */
    public final MyHandler mHandler = new MyHandler(this);
    public CompanionUtilOAuthClient mOAuthClient;
    public ICompanionUtilSessionService mSessionServiceIf;
    /**
     * AUTH while a request to mOAuthClient may be pending; terminate cancels that request only in
     * this mode.
     */
    public Mode mMode = Mode.UNKNOWN;
    /**
     * Always 265, 266 or 267 after onCreate; doAuthorize picks the authorization path from it.
     */
    public int mRequestCode = 0;
    /**
     * Last recorded error code; shown in hex in the failure dialog and returned in the result
     * data.
     */
    public int mPsnError = 0;
    /**
     * Grows by 12 each frame and is never reset or wrapped.
     */
    public float mDegree = 0;
    public Bitmap mLoadingBitmap;
    public AlertDialog mFailDialog;
    public boolean mShowIndicator = false;
    /**
     * True only while bindService has succeeded and unbindService has not yet been called, so
     * terminate unbinds at most once.
     */
    private boolean mBound = false;

    enum Mode {
        UNKNOWN,
        AUTH
    }

    /**
     * the member methods of the Activity class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionUtilLogUtil.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mOAuthClient = CompanionUtilOAuthClient.INSTANCE;

        // A missing extra defaults to 265, and any value outside 265 to 267 also falls back to
        // 265; for example, 300 becomes 265.
        int requestCode = getIntent().getIntExtra("request_code", 265);
        switch (requestCode) {
            case 265:
            case 266:
            case 267:
                mRequestCode = requestCode;
                break;
            default:
                mRequestCode = 265;
                break;
        }

        final Uri url = getIntent().getData();

        // Only a launch without a data URI goes on to authorize; a launch with a URI finishes at
        // once with status 0 and a fixed detail code.
        if (url == null) {
            // Binding is asynchronous, so nothing is authorized here; the flow continues in
            // mConnection.onServiceConnected.
            mBound = bindService(new Intent(this, CompanionUtilSessionService.class), mConnection, Context.BIND_AUTO_CREATE);

            int startType = getIntent().getIntExtra("type", 0);
            if (getIntent().getBooleanExtra("hasStatusBarColor", false)) {
                setStatusBarTransparentColor();
            }

            // Only type 0 sets a layout and turns on the spinner; with any other type no content
            // view is set and rotateProgressImage returns at once.
            if (startType == 0) {
                mShowIndicator = true;
                setContentView(R_layout("companionutil_layout_activity_signin_transparent"));
            }
        } else {
            finishResult(null, 0, -2131228415, 0);
        }
    }

    @Override
    public void onPause() {
        CompanionUtilLogUtil.v(TAG, "onPause");
        super.onPause();

        // Cleans up as soon as the activity is finishing, rather than waiting for onDestroy; the
        // second call from onDestroy does nothing because terminate clears the fields it checks.
        if (isFinishing()) {
            terminate();
        }
    }

    @Override
    public void onStop() {
        CompanionUtilLogUtil.v(TAG, "onStop");
        super.onStop();

        // Stops the animation loop while the activity is not visible; onStart restarts it.
        mHandler.removeMessages(1);
    }

    @Override
    public void onStart() {
        CompanionUtilLogUtil.v(TAG, "onStart");
        super.onStart();

        // Removing pending ticks before posting keeps repeated onStart calls from running two
        // loops that would double the spin speed.
        mHandler.removeMessages(1);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 40L);
    }

    @Override
    public void onDestroy() {
        CompanionUtilLogUtil.v(TAG, "onDestroy");
        super.onDestroy();

        mHandler.removeMessages(1);

        terminate();
    }

    /**
     * Handle key event
     *
     * @param event Key event
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back on key-down finishes with status 0 and no code, and returns false so the event is
        // not dispatched further.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    finishResult(null, 0, 0, 0);
                    return false;
                default:
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Process when the cancel button is clicked.
     *
     * @param view View
     */
    public void onButtonCancelClick(View view) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");

        finishResult(null, 0, 0, 0);
    }

    /**
     * Callback method of class CompanionUtilSessionService
     *
     * @param code   Callback Code for notifying service result
     * @param result Service result
     */
    @Override
    public void onResultReady(int code, Object result) {
        // Results from the service are only logged; nothing else is driven by them.
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + code + "]");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isGranted = CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
        boolean neverAskAgain = CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(this, permissions);
        CompanionUtilLogUtil.i(TAG, "onRequestPermissionsResult[" + requestCode + "][" + isGranted + "][" + neverAskAgain + "]");

        // Only 100, the code preparePermissions uses, is handled; a denial finishes with status 6
        // and the getErrorDetail code.
        if (requestCode == 100) {
            if (isGranted) {
                mOAuthClient.setup(this);
                doAuthorize();
            } else {
                finishResult(null, 6, getErrorDetail(), 0);
            }
        }
    }

    /**
     * Handler driving the loading animation
     */
    private static class MyHandler extends Handler {
        public final WeakReference<CompanionUtilAuthorizeTransparentActivity> mActivity;

        private MyHandler(CompanionUtilAuthorizeTransparentActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the tick if the activity was collected or is finishing, which ends the
            // animation loop.
            CompanionUtilAuthorizeTransparentActivity activity = mActivity.get();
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
     * Rotate the rotating progress image
     */
    public final void rotateProgressImage() {
        // Returns before re-posting, so with the indicator off the loop stops after one tick.
        if (!mShowIndicator) {
            return;
        }

        ImageView imageView = (ImageView) findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
        if (imageView != null) {
            // Decoded lazily on the first frame that finds the view, then reused for every later
            // frame.
            if (mLoadingBitmap == null) {
                mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_podracer_loading_blue"));
            }

            int bitmapWidth = mLoadingBitmap.getWidth();
            int bitmapHeight = mLoadingBitmap.getHeight();
            float imageWidth = imageView.getWidth();
            float imageHeight = imageView.getHeight();

            Matrix matrix = new Matrix();
            // Rotates about the bitmap's centre, then scales to the view size; for example, a
            // 100x100 bitmap in a 200x200 view turns about (50,50) and is scaled by 2.
            matrix.postRotate(mDegree, bitmapWidth / 2.0F, bitmapHeight / 2.0F);
            matrix.postScale(imageWidth / bitmapWidth, imageHeight / bitmapHeight);
            // At 12 degrees per 40 ms tick, a full turn takes 30 ticks, about 1.2 s.
            mDegree += 12.0F;
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);
        }

        // Re-posts even when the image view is not found, so the loop keeps running until onStop,
        // onDestroy or finishing stops it.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 40L);
    }

    /**
     * Get error detail code for dialog
     *
     * @return error code
     */
    public final int getErrorDetail() {
        // Every mode, UNKNOWN and AUTH alike, returns the same fixed detail code.
        int error;
        switch (mMode) {
            default:
                error = -2131227647;
                break;
        }

        return error;
    }

    /**
     * Set psn error from result
     *
     * @param result account manager result
     */
    public final void setPsnError(CompanionUtilNpAccountManagerResult result) {
        int reasonCode = result.getReasonCode();
        int httpStatus = result.getVersaErrorHttpStatusCode();
        int serverCode = result.getVersaErrorCode();

        // A non-zero HTTP status takes precedence: the status and server code are combined by
        // CompanionUtilSceServerError. Otherwise the result's reason code is stored as is.
        if (httpStatus != 0) {
            setPsnError(httpStatus, serverCode);
        } else {
            mPsnError = reasonCode;
        }
    }

    /**
     * Set psn error from connection result
     *
     * @param httpStatus http status
     * @param serverCode server code
     */
    public final void setPsnError(int httpStatus, int serverCode) {
        int error = CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(serverCode, httpStatus);
        mPsnError = error;
    }

    /**
     * Set psn error
     *
     * @param error PSN error code
     */
    public final void setPsnError(int error) {
        mPsnError = error;
    }

    /**
     * Get psn error
     *
     * @return Error code for PSN
     */
    public final int getPsnError() {
        return mPsnError;
    }

    /**
     * Release resources
     */
    public final void terminate() {
        // Dismissing the dialog, cancelling and unregistering happen only while the service
        // interface is held; unbinding is guarded separately by mBound, because the binding can
        // exist before onServiceConnected has run.
        if (mSessionServiceIf != null) {

            if (mFailDialog != null) {
                mFailDialog.dismiss();
                mFailDialog = null;
            }

            switch (mMode) {
                case UNKNOWN:
                    break;
                case AUTH:
                    mOAuthClient.cancel();
                    break;
            }

            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }

        if (mBound) {
            // The flag is cleared before unbinding so that a second terminate call skips this
            // step.
            mBound = false;
            unbindService(mConnection);
        }
    }

    /**
     * Callback to service communication
     */
    public final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");

            // The cast assumes the in-process binder of CompanionUtilSessionService; a null
            // service logs an error and leaves authorization unstarted.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            }
            mSessionServiceIf.registerCallback(CompanionUtilAuthorizeTransparentActivity.this);

            // Authorization starts only after the callback is registered, so terminate can always
            // unregister what it registered.
            preparePermissions();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilAuthorizeTransparentActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    public final AccountManagerCallback<Bundle> mAuthorizeCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                // Results that arrive after the activity has started finishing are ignored, so no
                // second result or dialog is produced.
                if (isFinishing()) {
                    return;
                }
                CompanionUtilNpAccountManagerResult oriResult = new CompanionUtilNpAccountManagerResult();
                oriResult.parse(result);
                
                // A cancelled request finishes quietly with status 0 and no error code.
                if (oriResult.isCanceled()) {
                    finishResult(null, 0, 0, 0);
                    return;
                }

                // The error is recorded before any branch, so every dialog or result below reports
                // the code for this outcome.
                setPsnError(oriResult);
                // A result that carries an intent needs interactive sign-in, so the work is handed
                // to CompanionUtilAuthorizeActivity.
                if (oriResult.getHasIntent()) {
                    CompanionUtilLogUtil.w(TAG, "need to authorize with UI");
                    doAuthorizeProcess();
                    return;
                }

                String message;
                // These two cases show a fixed message instead of the hex code; the dialog then
                // finishes with status 3.
                if (oriResult.isServiceGone()) {
                    message = getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_closed"));
                    onErrorOccurred(message, false);
                    return;
                }

                if (oriResult.isMaintenance()) {
                    message = getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_maintenance"));
                    onErrorOccurred(message, false);
                    return;
                }

                // Passing true means that closing this dialog retries as another user rather than
                // finishing.
                if (oriResult.isUnResolvableFailed()) {
                    onErrorOccurred(true);
                    return;
                }

                // Success needs both a non-empty token and a matching stored digest. A token with
                // a mismatched digest retries as another user. An empty token sets a fixed error
                // and falls through to the failure dialog.
                if (!oriResult.isFailed()) {
                    String authCode = oriResult.getAuthToken();
                    if (authCode != null && !authCode.isEmpty()) {

                        if (CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), oriResult.getDigest())) {
                            finishResult(authCode, -1, 0, 0);
                        } else {
                            doAuthorizeAsAnotherUserProcess();
                        }
                        return;
                    }
                    setPsnError(-2131228415);
                }

                CompanionUtilLogUtil.w(TAG, "authorize failed:" + oriResult.toString());
            } catch (AuthenticatorException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(-2131227389);
            } catch (IOException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
                setPsnError(-2131227388);
            }

            // Every failure and exception that did not return above ends here in a dialog that
            // finishes with status 3.
            onErrorOccurred(false);
        }
    };

    public final CompanionUtilAuthorizeExceptionCallback mAuthorizeExceptionCallback = new CompanionUtilAuthorizeExceptionCallback() {
        @Override
        public void callbackCall(Exception exception) {
            int errorCode;
            // Maps the exception type to a fixed code: a missing package, a security denial, or
            // anything else.
            if (exception instanceof PackageManager.NameNotFoundException) {
                errorCode = -2131227391;
            } else if (exception instanceof SecurityException) {
                errorCode = -2131227390;
            } else {
                errorCode = -2131227387;
            }

            setPsnError(errorCode);
            onErrorOccurred(false);
        }
    };

    public final void onErrorOccurred(boolean onSignOut) {
        // Appends the code as eight uppercase hex digits; for example, 255 gives "(C-000000FF)",
        // and negative codes print in two's complement, so -1 gives "(C-FFFFFFFF)".
        String message = getResources().getString(R_string("com_ralverio_companionutil_msg_error_occurred")) + "\n";
        onErrorOccurred(message + "(C-" + String.format(Locale.ENGLISH, "%08x", getPsnError()).toUpperCase(Locale.ENGLISH) + ")", onSignOut);
    }

    public final void onErrorOccurred(String message, final boolean onSignOut) {
        // Only one dialog is shown at a time; calls made while one is showing are ignored, and
        // their message is lost.
        if (mFailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The OK button and a cancel act the same: dismiss, then either retry as
                    // another user or finish with status 3.
                    if (mFailDialog != null) {
                        mFailDialog.dismiss();
                        mFailDialog = null;
                    }

                    if (onSignOut) {
                        doAuthorizeAsAnotherUserProcess();
                    } else {
                        finishResult(null, 3, getErrorDetail(), getPsnError());
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mFailDialog != null) {
                        mFailDialog.dismiss();
                        mFailDialog = null;
                    }

                    if (onSignOut) {
                        doAuthorizeAsAnotherUserProcess();
                    } else {
                        finishResult(null, 3, getErrorDetail(), getPsnError());
                    }
                }
            });
            // No dialog is shown once finishing, so mFailDialog stays null and terminate has
            // nothing to dismiss.
            if (!isFinishing()) {
                mFailDialog = builder.show();
            }
        }
    }

    /**
     * The status becomes both the activity result code and the error field; -1 matches
     * Activity.RESULT_OK on success and 0 matches RESULT_CANCELED. The caller reads the data under
     * "AuthorizationCodeData".
     */
    public final void finishResult(String authCode, int status, int subStatus, int psnError) {
        CompanionUtilLogUtil.i(TAG, "finishResult");

        Intent intent = new Intent();
        CompanionUtilAuthorizationCodeData acData = new CompanionUtilAuthorizationCodeData();
        acData.setAuthCode(authCode);
        acData.setError(status);
        acData.setDetailError(subStatus);
        acData.setPsnError(psnError);
        intent.putExtra("AuthorizationCodeData", acData);

        setResult(status, intent);
        finish();
    }

    public final void doAuthorize() {
        try {
            // 266 signs in again as another user; every other value tries silent authorization
            // first.
            switch (mRequestCode) {
                case 266:
                    doAuthorizeAsAnotherUserProcess();
                    break;
                case 265:
                case 267:
                    doAuthorizeProcessWithNoDisplay();
                    break;
                default:
                    doAuthorizeProcessWithNoDisplay();
                    break;
            }
        } catch (ActivityNotFoundException e) {
            CompanionUtilLogUtil.e(TAG, "doAuthorize: No Activity");
            setPsnError(0);
            onErrorOccurred(false);
        }
    }

    public final void doAuthorizeProcess() {

        int requestCode = mRequestCode;

        // Reset to UNKNOWN so that terminate, run after the finish below, does not cancel anything
        // on the client while the next activity takes over.
        mMode = Mode.UNKNOWN;

        // Because of FLAG_ACTIVITY_FORWARD_RESULT, the launched activity's result goes to this
        // activity's caller, which is why this activity finishes right away.
        launchActivity(265);
        finish();
    }

    public final void doAuthorizeAsAnotherUserProcess() {

        // Force-closes the service session and clears the stored token, account and digest, so the
        // new sign-in cannot reuse the old user's state.
        if (mSessionServiceIf != null) {
            CompanionUtilLogUtil.d(TAG, "doAuthorizeAsAnotherUserProcess SERVICE_COMMAND_FORCE_CLOSE");
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
        }

        mRequestCode = 266;

        CompanionUtilStoreToken.getInstance().clear();
        CompanionUtilStoreAccount.getInstance().clear();
        CompanionUtilOAuthClient.clearDigest(getApplicationContext());

        // Set before the request so that terminate can cancel it if the activity goes away while
        // it is pending.
        mMode = Mode.AUTH;
        mOAuthClient.authorizeWithAnotherUser(CompanionUtilStoreInitialInfo.getInstance().getAuthorizationClientId(),
                mAuthorizeCallback, mAuthorizeExceptionCallback);
    }

    public final void doAuthorizeProcessWithNoDisplay() {
        mMode = Mode.AUTH;
        mOAuthClient.authorizeWithNoDisplay(CompanionUtilStoreInitialInfo.getInstance().getAuthorizationClientId(),
                mAuthorizeCallback, mAuthorizeExceptionCallback);
    }

    public final void launchActivity(int requestCode) {
        Intent intent = new Intent(this, CompanionUtilAuthorizeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("request_code", requestCode);
        startActivity(intent);
    }

    public final void preparePermissions() {
        // Three outcomes: all permissions are held, so set up and authorize now; runtime
        // permissions are unavailable, so finish with status 6; or ask for them and continue in
        // onRequestPermissionsResult.
        Set<String> permissions = mOAuthClient.getRequiredRuntimePermissions(this);
        if (CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, permissions)) {
            mOAuthClient.setup(this);
            doAuthorize();
        } else if (!CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this)) {
            finishResult(null, 6, getErrorDetail(), 0);
        } else {
            CompanionUtilRuntimePermissionUtils.requestPermissions(this, permissions, 100);
        }
    }

}
