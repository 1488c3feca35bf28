/*
 * Runs a sign-in flow that returns an authorization code to its caller as an activity result.
 * onCreate picks a request code and binds the session service. Once the service connects, it
 * checks runtime permissions, sets up the shared OAuth client and starts authorization, either
 * directly or after wiping the stored token, account and digest for another user. The
 * account-manager callback sorts the outcome into success, cancel, a UI re-authorization or an
 * error dialog showing mPsnError, and every exit goes through finishResult. A handler re-posts
 * itself every 40 ms to spin a loading image between onStart and onStop.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.ralverio.companionutil.web.CompanionUtilNpAccountManagerResult;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Set;

/**
 * SIE認証処理
 * 
 */
public class CompanionUtilAuthorizeActivity extends CompanionUtilBaseActivity implements ICompanionUtilSessionServiceCallback, ActivityCompat.OnRequestPermissionsResultCallback
{
	public static final String TAG = CompanionUtilAuthorizeActivity.class.getSimpleName();
	/**
	 * Message id for the spinner tick; it is the only what value MyHandler acts on, and onStart,
	 * onStop and onDestroy remove queued copies of it.
	 */
	protected static final int MESSAGE_UPDATE_ROTATE_IMAGE = 1;

	/**
	 * Holds the activity through a weak reference so queued spinner ticks do not keep a destroyed
	 * activity reachable.
	 */
	public final MyHandler mHandler = new MyHandler(this);

	// モード
	enum Mode
	{
		UNKNOWN,
		/**
		 * Set just before each authorize call on mOAuthClient; terminate cancels the client only
		 * when the mode is AUTH.
		 */
		AUTH, // SIE認証、再認証処理
	}

	// セッションサービス
	public ICompanionUtilSessionService mSessionServiceIf;

	// OAuth
	public CompanionUtilOAuthClient mOAuthClient;

	public Mode mMode = Mode.UNKNOWN;

	/**
	 * One of 265, 266 or 267 after onCreate, and any other extra falls back to 265; 266 makes
	 * doAuthorize take the another-user path, and doAuthorizeAsAnotherUserProcess also sets it to
	 * 266.
	 */
	public int mRequestCode = 0;

	/**
	 * Last recorded error number; onErrorOccurred(boolean) shows it in hex, and the dialog's exit
	 * path passes it to finishResult.
	 */
	public int mPsnError = 0;

	/**
	 * Non-null while the error dialog is shown; onErrorOccurred builds no second dialog while it
	 * is set, and the dialog listeners and terminate clear it.
	 */
	public AlertDialog mFailDialog;

	// 回転プログレス用
	public float mDegree = 0.0f;
	/**
	 * Decoded on the first spinner tick and reused for every later frame.
	 */
	public Bitmap mLoadingBitmap;

	// サービスにバインド中かどうか
	public boolean mServiceBound = false;

	// サービス接続用コールバック
	public final ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");
			// A connection arriving after terminate has cleared mServiceBound, or while finishing,
			// is ignored so no callback is registered on a service this activity has released.
			if (!mServiceBound || isFinishing())
			{
				return;
			}
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
			if (mSessionServiceIf == null)
			{
				CompanionUtilLogUtil.e(TAG, "getService() is failed");
				return;
			}
			mSessionServiceIf.registerCallback(CompanionUtilAuthorizeActivity.this);

			// Authorization starts only from here, after mSessionServiceIf is set, so the
			// another-user path finds the service for its force-close command.
			preparePermissions();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			// Clearing the interface makes terminate skip its dismiss, cancel and unregister
			// steps; mServiceBound stays set, so terminate still unbinds.
			if (mSessionServiceIf != null)
			{
				// コールバック登録解除
				mSessionServiceIf.unregisterCallback(CompanionUtilAuthorizeActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

	/**
	 * Checks the outcome in a fixed order: cancel, then a pending UI intent, then service-gone,
	 * maintenance and unresolvable failures, then success or a generic failure. Only a non-empty
	 * token with a digest that isMatchDigest accepts finishes with RESULT_OK.
	 */
	public final AccountManagerCallback<Bundle> mAuthorizeCallback = new AccountManagerCallback<Bundle>()
	{
		@Override
		public void run(AccountManagerFuture<Bundle> future)
		{
			try
			{
				// Results arriving after finishing began are dropped, so no dialog or second
				// result follows.
				if (isFinishing())
				{
					return;
				}

				final CompanionUtilNpAccountManagerResult result = new CompanionUtilNpAccountManagerResult();
				result.parse(future);

				if (result.isCanceled())
				{
					// ユーザーがキャンセルした場合
					finishResult(null, Activity.RESULT_CANCELED, 0, 0);
				}
				else
				{
					// Records the error before branching so each dialog below can show it; the
					// empty-token branch overwrites it with its own number.
					setPsnError(result);

					// An interactive step is needed, so the normal authorize flow is run again
					// instead of reporting an error.
					if (result.getHasIntent() == true)
					{
						CompanionUtilLogUtil.w(TAG, "need to authorize with UI");
						doAuthorizeProcess();
					}
					else
					{
						if (result.isServiceGone())
						{
							String msg = getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_closed"));
							onErrorOccurred(msg, false);
						}
						else if (result.isMaintenance())
						{
							String msg = getResources().getString(R_string("com_ralverio_companionutil_msg_error_psn_maintenance"));
							onErrorOccurred(msg, false);
						}
						else if (result.isUnResolvableFailed())
						{
							// Passing true makes the dialog's OK or back action sign out and retry
							// as another user instead of finishing.
							onErrorOccurred(true);
						}
						else
						{
							if (!result.isFailed())
							{
								final String authToken = result.getAuthToken();
								if (authToken != null && !authToken.isEmpty())
								{
									// On a digest mismatch, doAuthorizeAsAnotherUserProcess clears
									// the stored token, account and digest and asks again instead
									// of returning this token.
									if (CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), result.getDigest()))
									{
										finishResult(authToken, Activity.RESULT_OK, 0, 0);
									}
									else
									{
										doAuthorizeAsAnotherUserProcess();
									}
									return;
								}
								// 認証トークンが取得できなかった
								setPsnError(-2131228415);
							}
							// Reached both for a failed result and for a success that carried no
							// token.
							CompanionUtilLogUtil.w(TAG, "authorize failed:" + result.toString());
							onErrorOccurred(false);
						}
					}
				}
			}
			catch (AuthenticatorException e)
			{
				// Errors reading the future become fixed error numbers and the same non-signout
				// dialog as other failures.
				CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
				setPsnError(-2131227389);
				onErrorOccurred(false);
			}
			catch (IOException e)
			{
				CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
				setPsnError(-2131227388);
				onErrorOccurred(false);
			}
		}
	};

	public final CompanionUtilAuthorizeExceptionCallback mAuthorizeExceptionCallback = new CompanionUtilAuthorizeExceptionCallback()
	{

		@Override
		public void callbackCall(Exception e)
		{
			// NameNotFoundException, SecurityException and any other exception each map to their
			// own error number before the dialog is shown.
			if (e instanceof PackageManager.NameNotFoundException)
			{
				setPsnError(-2131227391);
			}
			else if (e instanceof SecurityException)
			{
				setPsnError(-2131227390);
			}
			else
			{
				setPsnError(-2131227387);
			}
			onErrorOccurred(false);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		CompanionUtilLogUtil.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Called before setContentView below, since a window feature must be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mOAuthClient = CompanionUtilOAuthClient.INSTANCE;

		// リクエストコードのチェック
		final int request = getIntent().getIntExtra("request_code", 265);
		switch (request)
		{
			case 265:
			case 266:
			case 267:
				mRequestCode = request;
				break;
			default:
				mRequestCode = 265;
				break;
		}

		// データ付きで呼び出された場合はエラーで終了する
		final Uri uri = getIntent().getData();
		// Only a launch without data binds the service and builds the UI; with data, the activity
		// finishes at once with RESULT_CANCELED and never binds.
		if (uri == null)
		{
			// セッションサービスにバインド
			bindService(new Intent(this, CompanionUtilSessionService.class), mConnection, Context.BIND_AUTO_CREATE);
			// Set right after bindService so onServiceConnected accepts the connection and
			// terminate knows to unbind.
			mServiceBound = true;

			setStatusBarColor(); // statusbar色設定
			setContentView(R_layout("companionutil_layout_activity_signin"));

			final Toolbar toolbar = (Toolbar)findViewById(R_id("com_ralverio_companionutil_toolbar"));
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				toolbar.setNavigationOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						onButtonCancelClick(null);
					}
				});
			}
		}
		else
		{
			// 意図しないInfo情報を受け取った
			finishResult(null, Activity.RESULT_CANCELED, -2131228415, 0);
		}
	}

	@Override
	public void onPause()
	{
		CompanionUtilLogUtil.v(TAG, "onPause");
		super.onPause();

		// Terminating while finishing unbinds early; the later call from onDestroy does nothing
		// because the service is already unbound.
		if (isFinishing())
		{
			// 終了中の場合
			terminate();
		}
	}

	@Override
	public void onStop()
	{
		CompanionUtilLogUtil.v(TAG, "onStop");
		super.onStop();
		
		// Stops the spinner while hidden; onStart restarts it.
		mHandler.removeMessages(MESSAGE_UPDATE_ROTATE_IMAGE);
	}

	@Override
	public void onStart()
	{
		CompanionUtilLogUtil.v(TAG, "onStart");
		super.onStart();

		// Removing any queued tick first keeps just one 40 ms tick chain alive.
		mHandler.removeMessages(MESSAGE_UPDATE_ROTATE_IMAGE);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_UPDATE_ROTATE_IMAGE), 40);
	}

	@Override
	public void onDestroy()
	{
		CompanionUtilLogUtil.v(TAG, "onDestroy");
		super.onDestroy();
		
		// handlerをリセット
		mHandler.removeMessages(MESSAGE_UPDATE_ROTATE_IMAGE);

		// サービスとの接続を解除
		terminate();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Back is handled on key down by finishing as canceled; returning false keeps the event
		// from the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				// backボタンでの終了
				finishResult(null, Activity.RESULT_CANCELED, 0, 0);
				return false;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * キャンセルボタンクリック時の処理
	 * 
	 * @param v
	 */
	public void onButtonCancelClick(View v)
	{
		CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
		// ユーザーがキャンセルした
		finishResult(null, Activity.RESULT_CANCELED, 0, 0);
	}

	@Override
	public void onResultReady(int service_id, Object arg)
	{
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + service_id + "]");
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// bAlreadySet is only logged; the outcome depends on bVerify alone.
		final boolean bVerify = CompanionUtilRuntimePermissionUtils.verifyPermissions(grantResults);
		final boolean bAlreadySet = CompanionUtilRuntimePermissionUtils.isAlreadySetNeverAskAgain(this, permissions);

		CompanionUtilLogUtil.i(TAG, "onRequestPermissionsResult[" + requestCode + "][" + bVerify + "][" + bAlreadySet + "]");

		switch (requestCode)
		{
			// 100 is the code preparePermissions requests with. On grant, setup and authorization
			// run as when permissions were already held; on denial, the activity finishes with
			// result code 6.
			case 100:
				if (bVerify)
				{
					mOAuthClient.setup(this);
					doAuthorize();
				}
				else
				{
					// 権限が得られなかった
					finishResult(null, 6, getErrorDetail(), 0);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * 回転プログレス
	 */
	public final void rotateProgressImage()
	{
		// Draws one spinner frame and schedules the next; the next tick is queued even when the
		// view is not found, so the chain runs until it is removed or the activity finishes.
		final android.widget.ImageView loadingImage = (android.widget.ImageView)findViewById(R_id("com_ralverio_companionutil_id_phone_loading_image_view"));
		if (loadingImage != null)
		{
			// ローディング画像
			if (mLoadingBitmap == null)
			{
				mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R_drawable("companionutil_drawable_podracer_loading_blue"));
			}
			// ローディング画像の幅
			final int bitmapWidth = mLoadingBitmap.getWidth();
			// ローディング画像の高さ
			final int bitmapHeight = mLoadingBitmap.getHeight();
			// ローディング画像を表示するImageViewの大きさを取得する
			final float imageViewWidth = loadingImage.getWidth();
			final float imageViewHeight = loadingImage.getHeight();
			// ローディング画像を回転し、最終的な幅、高さをImageViewの大きさに合わせるための変換パラメータを設定する
			Matrix matrix = new Matrix();
			// ローディング画像を回転する
			matrix.postRotate(mDegree, bitmapWidth / 2.0f, bitmapHeight / 2.0f);
			// 回転した後に幅、高さをImageViewに合わせるための計算
			final float scaleX = imageViewWidth / bitmapWidth;
			// The bitmap is rotated about its center and then stretched by these factors; a
			// 100x100 bitmap in a 200x150 view gives scaleX 2.0 and scaleY 1.5.
			final float scaleY = imageViewHeight / bitmapHeight;
			matrix.postScale(scaleX, scaleY);
			// 次の回転角度を設定する
			mDegree += 12.0f;
			// At 12 degrees per 40 ms tick, a full turn takes 30 ticks, or 1.2 seconds; MATRIX
			// scale type is what lets setImageMatrix take effect.
			loadingImage.setScaleType(ImageView.ScaleType.MATRIX);
			loadingImage.setImageMatrix(matrix);
		}

		// 次回差し込み
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_UPDATE_ROTATE_IMAGE), 40);
	}

	/**
	 * モードに応じてエラーのdetail番号の振り分けを行う
	 * 
	 * @return エラーID
	 */
	public final int getErrorDetail()
	{
		// All modes fall to default, so every error exit reports the same detail number.
		switch (mMode)
		{
			default:
				return -2131227647;
		}
	}

	/**
	 * エラー登録
	 * 
	 * @param result
	 */
	public final void setPsnError(CompanionUtilNpAccountManagerResult result)
	{
		final int psnError = result.getReasonCode();
		final int httpStatusCode = result.getVersaErrorHttpStatusCode();
		final int responseCode = result.getVersaErrorCode();

		// A nonzero HTTP status means the status and response code are combined by
		// CompanionUtilSceServerError; otherwise the result's reason code is stored as is.
		if (httpStatusCode != 0)
		{
			setPsnError(httpStatusCode, responseCode);
		}
		else
		{
			mPsnError = psnError;
		}
	}

	public final void setPsnError(int http_status_code, int response_code)
	{
		mPsnError = CompanionUtilSceServerError.SCE_AUTH_SERVER_ERROR_SERVER_JSON_CODE(response_code, http_status_code);
	}

	public final void setPsnError(int error_num)
	{
		mPsnError = error_num;
	}

	/**
	 * エラー番号取得
	 */
	public final int getPsnError()
	{
		return mPsnError;
	}

	public final void terminate()
	{
		// Dismissing, cancelling and unregistering happen only while the service interface is
		// held; unbinding is tracked separately by mServiceBound.
		if (mSessionServiceIf != null)
		{
			if(mFailDialog != null)
			{
				mFailDialog.dismiss();
				mFailDialog = null;
			}

			if (mMode == Mode.AUTH)
			{
				mOAuthClient.cancel();
			}

			// コールバック登録解除
			mSessionServiceIf.unregisterCallback(this);
			mSessionServiceIf = null;
		}

		if (mServiceBound)
		{
			// Cleared before unbindService so that a late onServiceConnected is ignored.
			mServiceBound = false;
			// サービスをアンバインド
			unbindService(mConnection);
		}
	}

	/**
	 * エラー番号付きのエラーダイアログを表示する
	 * 
	 * @param need_signout
	 *            確認ボタンを押された後にサインアウトを行う場合はtrue
	 */
	public final void onErrorOccurred(boolean need_signout)
	{
		String message = getResources().getString(R_string("com_ralverio_companionutil_msg_error_occurred")) + "\n";

		// エラー番号表示
		int error = getPsnError();
		// Prints the error's bits as eight uppercase hex digits; for example 0x1234 shows as
		// (C-00001234) and -1 as (C-FFFFFFFF).
		message += "(C-" + String.format(Locale.ENGLISH, "%08x", error).toUpperCase(Locale.ENGLISH) + ")";

		onErrorOccurred(message, need_signout);
	}

	public final void onErrorOccurred(String message, final boolean need_signout)
	{
		// While a dialog is showing, later errors are dropped, so the first error's message and
		// signout choice win.
		if (mFailDialog == null)
		{
			// The OK button and a back cancel lead to the same outcome: retry as another user when
			// need_signout is set, else finish with result code 3 and the recorded error.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.CompanionUtil_Theme_DialogAlert);
			alertDialog.setMessage(message);
			alertDialog.setPositiveButton(getResources().getString(R_string("com_ralverio_companionutil_msg_ok")),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (mFailDialog != null)
							{
								mFailDialog.dismiss();
								mFailDialog = null;
							}

							// サインアウトするモードであれば
							if (need_signout)
							{
								doAuthorizeAsAnotherUserProcess();
							}
							else
							{
								finishResult(null, 3, getErrorDetail(), getPsnError());
							}
						}
					});

			// バックが押された時の処理
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{

				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (mFailDialog != null)
					{
						mFailDialog.dismiss();
						mFailDialog = null;
					}

					// サインアウトするモードであれば
					if (need_signout)
					{
						doAuthorizeAsAnotherUserProcess();
					}
					else
					{
						finishResult(null, 3, getErrorDetail(), getPsnError());
					}
				}
			});
			
			// No dialog is shown while finishing, so mFailDialog stays null.
			if(!isFinishing())
			{
				mFailDialog = alertDialog.show();
			}
		}
	}

	/**
	 * 終了処理
	 * 
	 * @param sig
	 *            正常にデータが取れた場合は文字列
	 */
	public final void finishResult(String sig, int code, int detail_error, int psn_error)
	{
		CompanionUtilLogUtil.i(TAG, "finishResult");
		// The result intent carries one CompanionUtilAuthorizationCodeData under
		// AuthorizationCodeData; the code is used both as the result code and as the stored error,
		// and sig is non-null only on the success path.
		Intent intent = new Intent();
		CompanionUtilAuthorizationCodeData data = new CompanionUtilAuthorizationCodeData();
		// 各データをセット
		data.setAuthCode(sig);
		// エラーをセット
		data.setError(code);
		// 詳細なエラーをセット
		data.setDetailError(detail_error);
		// PSNのエラーをセット
		data.setPsnError(psn_error);
		
		
		intent.putExtra("AuthorizationCodeData", data);
		// 呼び元のActivityにsigを渡す
		setResult(code, intent);
		finish();
	}

	/**
	 * 認証を行う
	 */
	public final void doAuthorize()
	{
		try
		{
			// 他のアカウントで認証を行うモードの場合
			if (mRequestCode == 266)
			{
				// デバイスからアカウントの認証トークンを削除する
				doAuthorizeAsAnotherUserProcess();
			}
			else
			{
				doAuthorizeProcess();
			}
		}
		catch (ActivityNotFoundException e)
		{
			// Failing to start an authorization activity is reported with error number 0 through
			// the non-signout dialog.
			CompanionUtilLogUtil.e(TAG, "doAuthorize: No Activity");
			setPsnError(0);
			onErrorOccurred(false);
		}
	}

	public final void doAuthorizeProcess()
	{
		// The mode is set before authorize so terminate cancels the request if the activity ends
		// while it is running.
		mMode = Mode.AUTH;
		mOAuthClient.authorize(CompanionUtilStoreInitialInfo.getInstance().getAuthorizationClientId(), mAuthorizeCallback, mAuthorizeExceptionCallback);
	}

	/**
	 * 他のアカウントで認証を行う（既存アカウントをログアウト）
	 */
	public final void doAuthorizeAsAnotherUserProcess()
	{
		if (mSessionServiceIf != null)
		{
			// サービス閉じる
			CompanionUtilLogUtil.d(TAG, "doAuthorizeAsAnotherUserProcess" + " SERVICE_COMMAND_FORCE_CLOSE");
			// Force-closes the session before the stored data is wiped; this is skipped if the
			// service has disconnected.
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
		}

		// リクエストコード変更
		mRequestCode = 266;
		{
			// 保持されているトークン・アカウント情報を破棄
			CompanionUtilStoreToken.getInstance().clear();
			CompanionUtilStoreAccount.getInstance().clear();
			CompanionUtilOAuthClient.clearDigest(getApplicationContext());
		}

		mMode = Mode.AUTH;
		mOAuthClient.authorizeWithAnotherUser(CompanionUtilStoreInitialInfo.getInstance().getAuthorizationClientId(), mAuthorizeCallback, mAuthorizeExceptionCallback);
	}

	public final void preparePermissions()
	{
		// Authorization starts only when every required permission is held. Missing permissions
		// are requested with code 100 if runtime requests are possible; otherwise the activity
		// finishes with result code 6.
		final Set<String> requirePermissions = mOAuthClient.getRequiredRuntimePermissions(this);
		final boolean result = CompanionUtilRuntimePermissionUtils.checkSelfPermissions(this, requirePermissions);
		if (result)
		{
			mOAuthClient.setup(this);
			// AndroidManifest と Permissionの権限が取れている
			doAuthorize();
		}
		else if (CompanionUtilRuntimePermissionUtils.enableRuntimePermission(this))
		{
			CompanionUtilRuntimePermissionUtils.requestPermissions(this, requirePermissions, 100);
		}
		else
		{
			finishResult(null, 6, getErrorDetail(), 0);
		}
	}

	private static class MyHandler extends android.os.Handler
	{
		public final WeakReference<CompanionUtilAuthorizeActivity> mActivity;

		private MyHandler(CompanionUtilAuthorizeActivity activity)
		{
			mActivity = new WeakReference<CompanionUtilAuthorizeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			CompanionUtilAuthorizeActivity activity = mActivity.get();
			if (activity == null)
			{
				return;
			}

			// Returning without re-posting ends the tick chain once the activity is finishing.
			if (activity.isFinishing() == true)
			{
				return;
			}

			switch (msg.what)
			{
				// 40ms間隔
				case MESSAGE_UPDATE_ROTATE_IMAGE:
				{
					activity.rotateProgressImage();
					break;
				}
				default:
				{
					break;
				}
			}

		}
	};
}
