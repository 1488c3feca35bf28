package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ralverio.companionutil.web.CompanionUtilBaseUrl;
import com.ralverio.companionutil.web.CompanionUtilBaseUrlClient;
import com.ralverio.companionutil.web.CompanionUtilNpAccountManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * <div class="ja">
 * CompanionUtilSessionService とのバインド、サインイン、ゲーム起動などを管理するクラスです。
 * </div>
 *
 * <div class="en">
 * Manages binding to CompanionUtilSessionService, sign-in, game start and related requests.
 * </div>
 */
public class CompanionUtilManager {
    public static final String TAG = "CompanionUtilManager";

    /**
     * Tracks the binding to CompanionUtilSessionService. A non-null mSessionServiceIf is the bound
     * state that every public request checks.
     */
    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            CompanionUtilLogUtil.i(TAG, "onServiceConnected");
            // The cast assumes the binder is the service's own SessionServiceBinder. That holds
            // only when the service runs in this process.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) iBinder).getService();
            if (mSessionServiceIf == null) {
                CompanionUtilLogUtil.e(TAG, "getService() is failed");
                return;
            }
            // The callback is registered before the pending listener is notified. The listener
            // gets -1 once and is then cleared, so a later reconnect does not notify it again.
            mSessionServiceIf.registerCallback(mCallback);
            if (mBindCallback != null) {
                deliver(mBindCallback, -1);
                mBindCallback = null;
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            CompanionUtilLogUtil.i(TAG, "onServiceDisconnected");
            // Dropping the reference makes every guarded method throw CompanionUtilException until
            // the service is bound again.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(mCallback);
                mSessionServiceIf = null;
            }
        }
    };

    /**
     * Forwards service levels 8, 14, 20 and 21 to mHandler as messages 0x0200 to 0x0203. Other
     * levels are ignored, and only level 14 passes its object along. Nothing is sent while
     * mHandler is null, which is the case after unbind.
     */
    public final ICompanionUtilSessionServiceCallback mCallback = new ICompanionUtilSessionServiceCallback() {
        public void onResultReady(final int nextLevel, final Object object) {
            CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + nextLevel + "]");
            Message msg;
            switch (nextLevel) {
                case 8:
                    if (mHandler != null) {
                        msg = mHandler.obtainMessage();
                        msg.what = 0x0200;
                        msg.obj = null;
                        mHandler.sendMessage(msg);
                    }
                    break;
                case 14:
                    if (mHandler != null) {
                        msg = mHandler.obtainMessage();
                        msg.what = 0x0201;
                        msg.obj = object;
                        mHandler.sendMessage(msg);
                    }
                    break;

                case 20:
                    if (mHandler != null) {
                        msg = mHandler.obtainMessage();
                        msg.what = 0x0202;
                        msg.obj = null;
                        mHandler.sendMessage(msg);
                    }
                    break;
                case 21:
                    if (mHandler != null) {
                        msg = mHandler.obtainMessage();
                        msg.what = 0x0203;
                        msg.obj = null;
                        mHandler.sendMessage(msg);
                    }
                    break;
            }
        }
    };

    /**
     * Null while unbound, so service results arriving then are dropped.
     */
    public Handler mHandler;
    public Activity mHostActivity;
    public ICompanionUtilSessionService mSessionServiceIf = null;
    /**
     * Pending listener that onServiceConnected notifies once and then clears.
     */
    public ICompanionUtilManagerOnCallbackListener mBindCallback;

    /**
     * 基準値となるリクエストコード
     */
    public int mOffset = 0;

    public static String mBroadCastAddress;

    /**
     * Also returns true on an emulator, whatever the network state.
     */
    public static boolean isWifiConnected(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && networkInfo.isConnected()) || isEmulator();
    }

    /**
     * Matches on Build.PRODUCT only: any product that contains "google_sdk" or starts with "sdk".
     */
    public static boolean isEmulator() {
        if (Build.PRODUCT.contains("google_sdk")) {
            return true;
        }

        if (Build.PRODUCT.startsWith("sdk")) {
            return true;
        }

        return false;
    }

    /**
     * Unlike isWifiConnected, any network type counts and emulators get no special case.
     */
    public static boolean isNetworkConnected(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connMgr.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * <div class="ja">
     * コンストラクタ
     *
     * @param offset
     *            リクエストコードに加算する基準値
     *            </div>
     *
     *            <div class="en">
     *            Constructor
     *
     * @param offset
     *            Base value added to the request codes
     *            </div>
     */
    public CompanionUtilManager(int offset) {
        // Every request code this manager sends is mOffset plus a value from 256 to 267, and
        // getResult subtracts it again. Choose an offset whose range does not clash with the
        // host's own request codes.
        mOffset = offset;
    }

    /**
     * <div class="ja">
     * ホストアクティビティを取得します.
     *
     * @return Activity ホストアクティビティ
     *         </div>
     *
     *         <div class="en">
     *         Gets the host activity.
     *
     * @return Activity Host activity
     *         </div>
     */
    public final Activity getHostActivity() {
        return mHostActivity;
    }

    /**
     * <div class="ja">
     * ホストアクティビティを登録します.
     *
     * @param host
     *            ホストアクティビティ
     *            </div>
     *
     *            <div class="en">
     *            Registers the host activity.
     *
     * @param host
     *            Host activity
     *            </div>
     */
    public final void setHostActivity(Activity host) {
        mHostActivity = host;
    }

    /**
     * <div class="en">
     * Starts the given intent with startActivityForResult on the given activity.
     * A warning is logged if the activity is finishing.
     * </div>
     */
    public final void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        // Only a warning: the activity is started even when the caller is finishing.
        if (activity.isFinishing()) {
            CompanionUtilLogUtil.w(TAG, "startActivityForResult on isFinishing");
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts from the application label. If a launcher activity of this package is found, its
     * label is used instead, and the first match wins.
     */
    public static String getApplicationName(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        String applicationName = context.getApplicationInfo().loadLabel(packageManager).toString();

        // Prefer the label of this package's launcher activity
        final Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.setPackage(packageName);
        final List<ResolveInfo> launcherActivityInfoList = context.getPackageManager().queryIntentActivities(launcherIntent, 0);
        for (ResolveInfo launcherActivityInfo : launcherActivityInfoList) {
            final String currentPkg = launcherActivityInfo.activityInfo.packageName;
            if (currentPkg.equals(packageName)) {
                applicationName = launcherActivityInfo.activityInfo.loadLabel(packageManager).toString();
                break;
            }
        }

        return applicationName;
    }

    /**
     * Fills the process-wide application info store. If the package lookup throws, the app version
     * is simply left unset.
     */
    public static void setApplicationInfo(Context applicationContext) {
        final CompanionUtilStoreApplicationInfo applicationStore = CompanionUtilStoreApplicationInfo.getInstance();
        applicationStore.setInfo(4097);
        applicationStore.setName(getApplicationName(applicationContext));
        applicationStore.setOsVersion(Build.VERSION.RELEASE);
        applicationStore.setModelName(Build.MANUFACTURER + "/" + Build.MODEL);
        final String packageName = applicationContext.getPackageName();
        applicationStore.setPackageName(packageName);
        try {
            final String version = applicationContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionName;
            applicationStore.setAppVersion(version);
        } catch (final PackageManager.NameNotFoundException e) {
            // Do nothing.
        }
    }

    /**
     * Host activity and handler are replaced on every call, even when already bound. A bind is
     * attempted only when no service is held. When one is held, the method returns true without
     * binding again.
     */
    public final boolean bindServiceInternal(Activity activity, Handler handler) {
        CompanionUtilAdjustRatio.initialize(activity.getApplicationContext());
        setHostActivity(activity);
        mHandler = handler;

        boolean result = true;
        if (mSessionServiceIf == null) {
            final Intent intent = new Intent(activity, CompanionUtilSessionService.class);
            intent.putExtra("KEY_IS_SYSTEM_COMPANION", false);
            result = activity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        return result;
    }

    /**
     * <div class="ja">
     * サービスのバインドを行います。
     * 以下のメソッドを実行する前にバインドを行う必要があります。
     * <ul>
     * <li>disconnect()</li>
     * <li>connectAndStartGame()</li>
     * <li>setInitialInfo()</li>
     * <li>signin()</li>
     * <li>isSignin()</li>
     * <li>getOnlineId()</li>
     * <li>getAccessToken()</li>
     * </ul>
     *
     * @param activity
     *            アクティビティ
     * @param handler
     *            通知先ハンドラ
     *            </div>
     *
     *            <div class="en">
     *            Registers the host activity and binds the session service.
     *            Note: You must bind the service before executing one of the following
     *            methods:
     *            <ul>
     *            <li>disconnect()</li>
     *            <li>connectAndStartGame()</li>
     *            <li>setInitialInfo()</li>
     *            <li>signin()</li>
     *            <li>isSignin()</li>
     *            <li>getOnlineId()</li>
     *            <li>getAccessToken()</li>
     *            </ul>
     *
     * @param activity
     *            Activity
     * @param handler
     *            Target handler
     *            </div>
     *
     * @see #unbindService()
     */
    public void bindService(Activity activity, Handler handler) {
        CompanionUtilLogUtil.i(TAG, "bindService call");
        // The outcome is not returned but reported through CompanionUtilDummyActivity. The host
        // receives it in onActivityResult with request code mOffset + 259 and result RESULT_OK, or
        // 2 when bindService returned false.
        int error = bindServiceInternal(activity, handler) ? Activity.RESULT_OK : 2;
        final Intent intent = new Intent(activity, CompanionUtilDummyActivity.class);
        intent.putExtra("request_code", 259);
        intent.putExtra("result_code", error);
        intent.putExtra("hasStatusBarColor", CompanionUtilBaseActivity.hasStatusBarColor(activity.getWindow()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(activity, intent, mOffset + 259);
    }

    /**
     * Throws when not bound. Unbinding uses the stored host, so it must be the activity that
     * bound. Host and handler are cleared, so later service results are not posted anywhere.
     */
    public final void unbindServiceInternal() {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        Activity host = getHostActivity();
        host.unbindService(mServiceConnection);
        mSessionServiceIf.unregisterCallback(mCallback);
        mSessionServiceIf = null;
        setHostActivity(null);
        mHandler = null;
    }

    /**
     * <div class="ja">
     * サービスのアンバインドを行います。
     * </div>
     *
     * <div class="en">
     * Unbinds the service.
     * </div>
     *
     * @see #bindService(Activity, Handler)
     */
    public void unbindService() {
        CompanionUtilLogUtil.i(TAG, "unbindService call");
        // Host is read before unbindServiceInternal clears it, because it is still needed to start
        // the result activity afterwards.
        final Activity host = getHostActivity();
        unbindServiceInternal();
        final Intent intent = new Intent(host, CompanionUtilDummyActivity.class);
        intent.putExtra("request_code", 260);
        intent.putExtra("result_code", Activity.RESULT_OK);
        intent.putExtra("hasStatusBarColor", CompanionUtilBaseActivity.hasStatusBarColor(host.getWindow()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(host, intent, mOffset + 260);
    }

    /**
     * <div class="en">
     * Connects and starts one of the games given in the title ID list.
     * </div>
     */
    public void connectAndStartGame(ArrayList<String> titleIdList) {
        CompanionUtilLogUtil.i(TAG, "connectAndStartGame call");
        connectAndStartGameInternal(null, titleIdList);
    }

    /**
     * Checks run in this order: serverData validity, a list size of 1 to 10 entries, binding, then
     * initial info. Command 15 goes to the service before the result activity is started.
     */
    public final void connectAndStartGameInternal(CompanionUtilServerData serverData, ArrayList<String> titleIdList) {
        if (serverData != null && !serverData.isValid()) {
            throw new IllegalArgumentException("serverData is invalid");
        }
        if (0 == titleIdList.size() || 10 < titleIdList.size()) {
            throw new IllegalArgumentException("titleIdList is bad size");
        }
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        if (!CompanionUtilStoreInitialInfo.getInstance().hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_TITLE_ID, titleIdList);
        final Activity host = getHostActivity();
        final Intent intent = new Intent(host, CompanionUtilDummyActivity.class);
        intent.putExtra("request_code", 256);
        intent.putExtra("result_code", Activity.RESULT_OK);
        intent.putExtra("hasStatusBarColor", CompanionUtilBaseActivity.hasStatusBarColor(host.getWindow()));
        if (serverData != null) {
            // A new CompanionUtilServerData built from the four fields is put into the intent
            // instead of the caller's object.
            final CompanionUtilServerData copy = new CompanionUtilServerData(
                    serverData.getGuid(),
                    serverData.getName(),
                    serverData.getIpAddress(),
                    serverData.getPort());
            intent.putExtra("ServerData", copy);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(host, intent, mOffset + 256);
    }

    public final void disconnectInternal() {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
    }

    /**
     * <div class="ja">
     * 切断を行います。
     *
     * @exception com.ralverio.companionutil.CompanionUtilException
     *                サービスがバインドされていない場合に通知されます。
     *                </div>
     *
     *                <div class="en">
     *                Disconnects.
     *
     * @exception com.ralverio.companionutil.CompanionUtilException
     *                Thrown when the service is not bound.
     *                </div>
     *
     * @see #bindService(Activity, Handler)
     */
    public void disconnect() {
        CompanionUtilLogUtil.i(TAG, "disconnect call");
        Activity host = getHostActivity();
        // The service command is sent first. The result activity then always reports RESULT_OK
        // under mOffset + 258.
        disconnectInternal();
        final Intent intent = new Intent(host, CompanionUtilDummyActivity.class);
        intent.putExtra("request_code", 258);
        intent.putExtra("result_code", Activity.RESULT_OK);
        intent.putExtra("hasStatusBarColor", CompanionUtilBaseActivity.hasStatusBarColor(host.getWindow()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(host, intent, mOffset + 258);
    }

    /**
     * <div class="ja">
     * 初期情報を設定します。
     * 事前に bindService()が実行されている必要があります。
     *
     * @exception com.ralverio.companionutil.CompanionUtilException
     *                サービスがバインドされていない場合に通知されます。
     *                </div>
     *
     *                <div class="en">
     *                Sets the initial information.
     *                You need to call bindService() beforehand.
     *
     * @exception com.ralverio.companionutil.CompanionUtilException
     *                Thrown when the service is not bound.
     *                </div>
     *
     * @see #bindService(Activity, Handler)
     */
    public void setInitialInfo(CompanionUtilInitialInfo initialInfo) {
        CompanionUtilLogUtil.i(TAG, "setInitialInfo call");
        // Initial info can be set only once. A second call throws
        // CompanionUtilInitialInfoException with code 1, and requests that need it throw code 2
        // until it is set.
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        final CompanionUtilStoreInitialInfo initialInfoStore = CompanionUtilStoreInitialInfo.getInstance();
        if (initialInfoStore.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("already set initial Info", 1);
        }
        // The store must hold the info before setConfigAttribute reads getServer() from it. Both
        // following calls use mHostActivity, so bindService must have set a host first.
        initialInfoStore.setInitialInfo(initialInfo.clone());
        CompanionUtilNpAccountManager.setConfigAttribute(mHostActivity, initialInfoStore.getServer());
        setApplicationInfo(mHostActivity);
    }

    /**
     * <div class="ja">
     * PlayStation(R)Network に SIGN IN(ログイン)します。
     * 結果はアクティビティ結果通知で返ります。
     * 事前に bindService() と setInitialInfo() が実行されている必要があります。
     * </div>
     *
     * <div class="en">
     * Starts a sign-in request to the PlayStation(R)Network.
     * The result is returned through the activity result.
     * You need to call bindService() and setInitialInfo() beforehand.
     * </div>
     *
     * @see #signinAsAnotherUser()
     */
    public void signin() {
        CompanionUtilLogUtil.i(TAG, "signin call");
        // Request code 261, with signinAsAnotherUser using 262 and the same type. getResult maps
        // 261 to 264 to CompanionUtilSigninData.
        signinInternal(261, 65535);
    }

    /**
     * <div class="ja">
     * 別のユーザーで PlayStation(R)Network に SIGN IN(ログイン)します。
     * </div>
     *
     * <div class="en">
     * Starts a sign-in request to the PlayStation(R)Network as another user.
     * </div>
     *
     * @see #signin()
     */
    public void signinAsAnotherUser() {
        CompanionUtilLogUtil.i(TAG, "signinAsAnotherUser call");
        signinInternal(262, 65535);
    }

    /**
     * Requires a bound service and stored initial info. The result arrives in onActivityResult
     * under mOffset + requestCode and is read by getResult.
     */
    public final void signinInternal(int requestCode, int type) {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        if (!CompanionUtilStoreInitialInfo.getInstance().hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }
        final Activity host = getHostActivity();
        final Intent intent = new Intent(host, CompanionUtilDummyActivity.class);
        intent.putExtra("request_code", requestCode);
        intent.putExtra("result_code", Activity.RESULT_OK);
        intent.putExtra("type", type);
        intent.putExtra("hasStatusBarColor", CompanionUtilBaseActivity.hasStatusBarColor(host.getWindow()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(host, intent, mOffset + requestCode);
    }

    /**
     * <div class="ja">
     * SIGN INの状態を取得します。
     * アクセストークンを持っているかどうかで判断します。
     *
     * @exception com.ralverio.companionutil.CompanionUtilException
     *                    サービスがバインドされていない場合に通知されます。
     *                    </div>
     *
     *                    <div class="en">
     *                    Returns whether an access token is held.
     *
     * @exception com.ralverio.companionutil.CompanionUtilException
     *                    Thrown when the service is not bound.
     *                    </div>
     *
     * @see #getOnlineId()
     * @see #getAccessToken()
     */
    public boolean isSignin() {
        CompanionUtilLogUtil.i(TAG, "isSignin call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        return CompanionUtilStoreToken.getInstance().hasAccessToken();
    }

    /**
     * <div class="ja">
     * 保持しているオンラインIDを返します.
     *
     * @exception com.ralverio.companionutil.CompanionUtilException
     *                    サービスがバインドされていない場合に通知されます。
     * @exception com.ralverio.companionutil.CompanionUtilNotSigninException
     *                    SIGN IN処理が完了していない時、呼び出した際に通知されます。
     *                    </div>
     *
     *                    <div class="en">
     *                    Gets the online ID.
     *
     * @exception com.ralverio.companionutil.CompanionUtilException
     *                    Thrown when the service is not bound.
     * @exception com.ralverio.companionutil.CompanionUtilNotSigninException
     *                    Thrown when sign-in is not complete.
     *                    </div>
     *
     * @see #getAccessToken()
     * @see #isSignin()
     */
    public String getOnlineId() {
        CompanionUtilLogUtil.i(TAG, "getOnlineId call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        if (!CompanionUtilStoreToken.getInstance().hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }

        return CompanionUtilStoreAccount.getInstance().getOnlineId();
    }

    /**
     * <div class="ja">
     * 保持しているアクセストークンを返します.
     *
     * @return アクセストークン
     * @exception com.ralverio.companionutil.CompanionUtilException
     *                    サービスがバインドされていない場合に通知されます。
     * @exception com.ralverio.companionutil.CompanionUtilNotSigninException
     *                    SIGN IN処理が完了していない時、呼び出した際に通知されます。
     *                    </div>
     *
     *                    <div class="en">
     *                    Returns the access token.
     *
     * @return Access Token
     * @exception com.ralverio.companionutil.CompanionUtilException
     *                    Thrown when the service is not bound.
     * @exception com.ralverio.companionutil.CompanionUtilNotSigninException
     *                    Thrown when sign-in is not complete.
     *                    </div>
     *
     * @see #getOnlineId()
     * @see #isSignin()
     */
    public String getAccessToken() {
        CompanionUtilLogUtil.i(TAG, "getAccessToken call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        final CompanionUtilStoreToken store = CompanionUtilStoreToken.getInstance();
        if (!store.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }

        return store.getAccessToken();
    }

    /**
     * Joins with exactly one slash when at most one side has one: "a/" + "/b" and "a" + "b" both
     * give "a/b". Only a single slash is stripped, so "a/" + "//b" still gives "a//b".
     */
    public final String combineUrl(String url, String target) {
        if (url.endsWith("/")) {
            if (target.startsWith("/")) {
                return url + target.substring(1);
            } else {
                return url + target;
            }
        }
        if (target.startsWith("/")) {
            return url + target;
        } else {
            return url + "/" + target;
        }
    }

    /**
     * <div class="ja">
     * PSNのアクセストークンを利用した認証付きリクエストのための、HttpURLConnectionを取得します。
     *
     * @param npsCommunication
     *            ベースURLのキー
     * @param path
     *            ベースURLに連結するパス
     * @return HttpURLConnectionを返します。ベースURLが取得できない場合は null を返します。
     * @exception com.ralverio.companionutil.CompanionUtilException
     *                サービスがバインドされていない場合に通知されます。
     * @exception com.ralverio.companionutil.CompanionUtilNotSigninException
     *                SIGN IN処理が完了していない時、呼び出した際に通知されます。
     *                </div>
     *
     *                <div class="en">
     *                Returns an HttpURLConnection carrying the PSN access token as a
     *                Bearer authorization header.
     *
     * @param npsCommunication
     *            Key of the base URL
     * @param path
     *            Path appended to the base URL
     * @return The connection, or null if the base URL could not be obtained.
     * @exception com.ralverio.companionutil.CompanionUtilException
     *                Thrown when the service is not bound.
     * @exception com.ralverio.companionutil.CompanionUtilNotSigninException
     *                Thrown when sign-in is not complete.
     *                </div>
     *
     * @see #isSignin()
     */
    public HttpURLConnection psnWebApiGetUrlConnection(String npsCommunication, String path) throws CompanionUtilWebApiException, IOException {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        final CompanionUtilStoreToken tokenStore = CompanionUtilStoreToken.getInstance();
        if (!tokenStore.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }
        final CompanionUtilStoreBaseUrl baseUrlStore = CompanionUtilStoreBaseUrl.getInstance();
        URL url = null;
        // Base URLs are cached per key. On a miss, one is fetched with the current access token
        // and cached. A null result returns null without caching, so the next call fetches again.
        String baseUrl = baseUrlStore.getCache(npsCommunication);
        if (baseUrl != null) {
            url = new URL(combineUrl(baseUrl, path));
        } else {
            final CompanionUtilNpConfig npConfig = new CompanionUtilNpConfig();
            final CompanionUtilBaseUrl result = new CompanionUtilBaseUrlClient(npConfig.getNpName(getHostActivity()))
                    .getBaseUrl(tokenStore.getAccessToken(), npsCommunication);
            if (result == null) {
                return null;
            }
            baseUrl = result.url;
            baseUrlStore.setCache(npsCommunication, baseUrl);
            url = new URL(combineUrl(baseUrl, path));
        }

        // openConnection does not connect, so the caller must connect. Both timeouts are 30 s, and
        // the token is read again here for the Bearer header.
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection != null) {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Authorization", "Bearer " + tokenStore.getAccessToken());
        }
        return connection;
    }

    /**
     * <div class="ja">
     * リスナに結果を通知します。
     * </div>
     *
     * <div class="en">
     * Delivers the result to the listener.
     * </div>
     *
     * @param who
     *            リスナ
     * @param result
     *            コマンド実行結果
     */
    public static void deliver(ICompanionUtilManagerOnCallbackListener who, int result) {
        // A null listener is ignored.
        if (who != null) {
            final CompanionUtilCallbackDeliver d = new CompanionUtilCallbackDeliver(who);
            d.deliver(result);
        }
    }

    /**
     * <div class="en">
     * Converts the values passed to onActivityResult for a request started by this
     * manager into its result object.
     *
     * @param requestCode
     *            requestCode passed to onActivityResult
     * @param resultCode
     *            resultCode passed to onActivityResult
     * @param data
     *            Intent passed to onActivityResult
     *
     * @return Result data of the request, or the result code (at most 100)
     * </div>
     */
    public Object getResult(int requestCode, int resultCode, Intent data) {
        CompanionUtilLogUtil.i(TAG, "getResult requestCode[" + requestCode + "]");
        // The offset is removed before matching; with mOffset 1000, a requestCode of 1261 is
        // handled as 261. For requests that carry data, a missing extra yields a placeholder whose
        // error is 100, so null is never returned for them.
        switch (requestCode - mOffset) {
            case 256: {
                Object obj = null;
                if (data != null) {
                    obj = (CompanionUtilServerData) data.getExtras().getSerializable("ServerData");
                }
                if (obj == null) {
                    // The placeholder uses "unknown" for the text fields and 100 as the port.
                    final CompanionUtilServerData serverData = new CompanionUtilServerData("unknown", "unknown", "unknown", 100);
                    obj = (Object) serverData;
                }
                return obj;
            }

            case 257: {
                Object obj = null;
                if (data != null) {
                    obj = (CompanionUtilRemoteOskData) data.getExtras().getSerializable("RemoteOskData");
                }
                if (null == obj) {
                    final CompanionUtilRemoteOskData oskData = new CompanionUtilRemoteOskData();
                    obj = (Object) oskData;

                    oskData.setError(100);
                }
                return obj;
            }
            case 261:
            case 262:
            case 263:
            case 264: {
                Object obj = null;
                if (data != null) {
                    obj = (CompanionUtilSigninData) data.getExtras().getSerializable("SigninData");
                }
                if (null == obj) {
                    final CompanionUtilSigninData signinData = new CompanionUtilSigninData();
                    obj = (Object) signinData;

                    signinData.setError(100);
                }
                return obj;
            }
            case 265:
            case 266:
            case 267: {
                Object obj = null;
                if (data != null) {
                    obj = (CompanionUtilAuthorizationCodeData) data.getExtras().getSerializable("AuthorizationCodeData");
                }
                if (null == obj) {
                    final CompanionUtilAuthorizationCodeData authorizationCodeData = new CompanionUtilAuthorizationCodeData();
                    obj = (Object) authorizationCodeData;

                    authorizationCodeData.setError(100);
                }
                return obj;
            }
            default:
                // Result codes above 100 are clamped to 100, so 150 becomes 100, while RESULT_OK
                // (-1) and smaller codes pass unchanged. The value is returned boxed as an
                // Integer.
                if (100 < resultCode) {
                    resultCode = 100;
                }
                return (Object) resultCode;
        }
    }
}
