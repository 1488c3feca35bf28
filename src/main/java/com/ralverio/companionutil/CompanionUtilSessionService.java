package com.ralverio.companionutil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.ralverio.companionutil.web.CompanionUtilNpAccountManager;
import com.ralverio.companionutil.web.ICompanionUtilNpAccountManagerCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session service for the companion connection.
 */
public class CompanionUtilSessionService extends Service implements ICompanionUtilSessionCallback, ICompanionUtilSessionService, ICompanionUtilDiscoveryCallback {

    /**
     * Action is sequenced.
     */
    public static final int SERVICE_RESULT_SEQUENCE_ERROR = 3;

    /**
     * Default log tag.
     */
    public static final String TAG = "CompanionUtilSessionService";

    /**
     * Service callback COMMAND code for send loginResultCallback.
     */
    public static final int SERVICE_CALLBACK_AFTER_LOGIN = 0;
    /**
     * Service callback COMMAND code for send bootResultCallback.
     */
    public static final int SERVICE_CALLBACK_AFTER_GAME_BOOT = 1;
    /**
     * Service callback COMMAND code for send oskStartResultCallback.
     */
    public static final int SERVICE_CALLBACK_AFTER_OSK_START = 2;
    /**
     * Service callback COMMAND code for send oskChgStrResultCallback.
     */
    public static final int SERVICE_CALLBACK_AFTER_OSK_CHG_STR = 3;
    /**
     * Service callback COMMAND code for send oskControlCallback.
     */
    public static final int SERVICE_CALLBACK_AFTER_OSK_CONTROL = 4;
    /**
     * Service callback COMMAND code for send standbyResultCallback.
     */
    public static final int SERVICE_CALLBACK_AFTER_STANDBY = 5;
    /**
     * Service callback COMMAND code for send httpdStatusCallback.
     */
    public static final int SERVICE_CALLBACK_AFTER_HTTPD_STATUS = 6;
    /**
     * Service callback COMMAND code for send screenStatusCallback.
     */
    public static final int SERVICE_CALLBACK_AFTER_SCREEN_STATUS = 7;
    /**
     * Service callback COMMAND code for send socketCloseCallback.
     */
    public static final int SERVICE_CALLBACK_AFTER_SOCKET_CLOSE = 8;
    /**
     * Service callback COMMAND code for send addServer.
     */
    public static final int SERVICE_CALLBACK_AFTER_ADD_SERVER = 9;
    /**
     * Service callback COMMAND code for send deleteServer.
     */
    public static final int SERVICE_CALLBACK_AFTER_DELETE_SERVER = 10;
    /**
     * Service callback COMMAND code for send changeServer.
     */
    public static final int SERVICE_CALLBACK_AFTER_CHANGE_SERVER = 11;
    /**
     * Service callback COMMAND code for send bootResultCallback2.
     */
    public static final int SERVICE_CALLBACK_AFTER_GAME_BOOT2 = 13;
    /**
     * Service callback COMMAND code for send onResultReady.
     */
    public static final int SERVICE_CALLBACK_AFTER_ANONYMOUS_DISCOVERY = 14;
    /**
     * Service callback COMMAND code for send commentViewerStartResultCallback.
     */
    public static final int SERVICE_CALLBACK_AFTER_COMMENT_VIEWER_START = 15;
    /**
     * Service callback COMMAND code for send commentViewerNewCommentCallback.
     */
    public static final int SERVICE_CALLBACK_AFTER_COMMENT_VIEWER_NEW_COMMENT = 16;
    /**
     * Service callback COMMAND code for send commentViewerNewCommentHalfCallback.
     */
    public static final int SERVICE_CALLBACK_AFTER_COMMENT_VIEWER_NEW_COMMENT_HALF = 17;
    /**
     * Service callback COMMAND code for send commentViewerEventCallback.
     */
    public static final int SERVICE_CALLBACK_AFTER_COMMENT_VIEWER_EVENT = 18;
    /**
     * Service callback COMMAND code for send comment viewer on-air change.
     */
    public static final int SERVICE_CALLBACK_AFTER_REMOTE_CONTROL = 19;
    /**
     * Service callback COMMAND code for send onNpAccountChanged.
     */
    public static final int SERVICE_CALLBACK_AFTER_NP_ACCOUNT_CHANGED = 20;
    /**
     * Service callback COMMAND code for send oskServerOpenedFlagChanged.
     */
    public static final int SERVICE_CALLBACK_AFTER_OSK_SERVER_OPENED_FLAG_CHANGED = 21;
    /**
     * Service callback COMMAND code for send logoutResultCallback.
     */
    public static final int SERVICE_CALLBACK_AFTER_LOGOUT = 12;

    /**
     * Id for timer.
     */
    private static final int MESSAGE_ID_DISCOVERY = 256 * 3;

    /**
     * Object for control callback.
     */
    public final ArrayList< ICompanionUtilSessionServiceCallback > mCallbackList = new ArrayList< ICompanionUtilSessionServiceCallback >();

    /**
     * TCP socket container.
     */
    public CompanionUtilSession mSession = null;
    /**
     * UDP communication object for login.
     */
    public CompanionUtilDiscovery mDiscovery = null;
    /**
     * UDP communication object for anonymous login.
     */
    public CompanionUtilDiscovery mAnonymousDiscovery = null;

    /**
     * UDP communication object for wakeup.
     */
    public CompanionUtilWakeup mWakeup = null;

    /**
     * Flag of service state. (True means service state is Game Booting or Login.)
     */
    public boolean mIsGameCompanion = false;

    /**
     * Flag of wakeup state. (True means service state is wakeup running.)
     */
    public boolean mIsWakeup = false;

    /**
     * Selected server data.
     */
    public CompanionUtilServerData mServerData;
    /**
     * Title ID list.
     */
    public ArrayList< String > mTitleIdList = null;

    /**
     * Store data for quick userexit
     */
    public CompanionUtilStoreApplicationInfo mApplicationInfo;

    /**
     * Store data for httpd profile page
     */
    public CompanionUtilStoreHttpdStatus mHttpdStatus;

    /**
     * Store account id(SDK)
     */
    public CompanionUtilStoreAccount mStoreAccount;

    /**
     * Store token(SDK)
     */
    public CompanionUtilStoreToken mStoreToken;

    /**
     * Store initial config(SDK)
     */
    public CompanionUtilStoreInitialInfo mStoreInitialInfo;

    /**
     * Store base Url(SDK)
     */
    public CompanionUtilStoreBaseUrl mStoreBaseUrl;

    /**
     * Store status for quick screens data
     */
    public CompanionUtilStoreScreenStatus mScreenStatus;

    /**
     * Store status for quick OSK data
     */
    public CompanionUtilStoreOskStatus mOskStatus;

    /**
     * Wifi connected flag.
     */
    public boolean mWifiConnected = false;

    /**
     * Handler for anonymous discovery timeout.
     */
    public CompanionUtilSessionService.MyHandler mMyHandler;
    /**
     * Result of anonymous discovery.
     */
    public CompanionUtilDiscoveryResult mAnonymousDiscoveryResult;
    /**
     * Callback for anonymous discovery.
     */
    public AnonymousDiscoveryCallback mAnonymousDiscoveryCallback;

    /**
     * NP account manager
     */
    public CompanionUtilNpAccountManager mNpAccountManager;

    /**
     * ServiceCommand Standby
     */
    public CompanionUtilServiceCommandStandby mServiceCommandStandby;

    /**
     * Interval sending ID .
     */
    private static final String REPEAT_ALARM = "com.ralverio.companionutil.ACTION_REPEAT_ALARM";
    /**
     * Disconnect alarm check ID.
     */
    private static final String DISCONNECT_ALARM = "com.ralverio.companionutil.ACTION_DISCONNECT_ALARM";

    /**
     * ApplicationForegroundCheck AsyncTask
     */
    public ApplicationForegroundCheckTask mTask;

    /**
     * Thread context synchronization object
     */
    public final Object mSyncObject = new Object();
    /**
     * ApplicationForegroundCheck
     */
    public boolean mIsAppForeground = false;

    /**
     * Only logs here; the service state is built in initialize when a client binds, not when the
     * service is created.
     */
    @SuppressLint({
            "WorldReadableFiles", "WorldWriteableFiles"
    })
    @Override
    public void onCreate() {
        super.onCreate();
        CompanionUtilLogUtil.d(TAG, "onCreate");
    }

    /**
     * Keeps the default Service return value; starting the service does not initialize anything,
     * only binding does.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        CompanionUtilLogUtil.d(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each bind runs initialize and hands out a fresh binder, but every binder's getService
     * returns this same service instance, so all clients share one session and one callback list.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        CompanionUtilLogUtil.d(TAG, "onBind");
        initialize(1);
        return new CompanionUtilSessionService.SessionServiceBinder();
    }

    /**
     * Only logs; receivers, alarms and the session are released by terminate from onUnbind, not
     * here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CompanionUtilLogUtil.d(TAG, "onDestroy");
    }

    /**
     * Returning true makes the system call onRebind when clients bind again later, and onRebind
     * re-runs initialize, so each terminate here is followed by a fresh initialize before the
     * service is used again.
     */
    @Override
    public boolean onUnbind(final Intent intent) {

        super.onUnbind(intent);
        CompanionUtilLogUtil.d(TAG, "onUnbind");
        terminate();
        return true;
    }

    /**
     * Rebuilds what terminate released on the last unbind: receivers, account manager, handler and
     * store references.
     */
    @Override
    public void onRebind(final Intent intent) {
        super.onRebind(intent);
        CompanionUtilLogUtil.d(TAG, "onRebind");
        initialize(1);
    }

    // ////////////////////////////////////
    // ICompanionUtilSessionService
    // ////////////////////////////////////

    // service command
    // SERVICE_COMMAND_SESSION_ALIVE / return{ guid(String), server_name(String), ipaddress(String), port, status }
    /**
     * Command CODE for Checking TCP socket connection and getting status detail.
     */
    public static final int SERVICE_COMMAND_SESSION_ALIVE = 0x000;

    /**
     * Command CODE for Setting server list.
     */
    public static final int SERVICE_COMMAND_SET_SERVERDATA = 0x001;

    /**
     * Command CODE for Connect server by tcp socket.
     */
    public static final int SERVICE_COMMAND_LOGIN = 0x003;

    /**
     * Command CODE for Disconnect tcp socket.
     */
    public static final int SERVICE_COMMAND_CLOSE = 0x004;

    /**
     * Command CODE for force disconnect tcp socket.
     */
    public static final int SERVICE_COMMAND_FORCE_CLOSE = 0x005;

    /**
     * Command CODE for Send TitleID.
     */
    public static final int SERVICE_COMMAND_GAME_BOOT = 0x008;

    /**
     * Command CODE for SetTitleID.
     */
    public static final int SERVICE_COMMAND_SET_TITLE_ID = 0x00F;

    /**
     * Command CODE for OSK Start .
     */
    public static final int SERVICE_COMMAND_OSK_START = 0x00B;
    /**
     * Command CODE for OSK Change Strings.
     */
    public static final int SERVICE_COMMAND_OSK_CHANGE_STRING = 0x00C;
    /**
     * Command CODE for OSK Control .
     */
    public static final int SERVICE_COMMAND_OSK_CONTROL = 0x00D;

    /**
     * Command CODE for Reset TitleID.
     */
    public static final int SERVICE_COMMAND_GAME_BOOT_RESET = 0x010;

    /**
     * Command CODE for standby.
     */
    public static final int SERVICE_COMMAND_STANDBY = 0x011;

    /**
     * Command CODE for standby reset.
     */
    public static final int SERVICE_COMMAND_STANDBY_RESET = 0x012;

    /**
     * Command CODE for send remote control status.
     */
    public static final int SERVICE_COMMAND_RC_STATUS = 0x013;

    /**
     * Command CODE for send once more login packet.
     */
    public static final int SERVICE_COMMAND_RETRY_LOGIN = 0x014;

    /**
     * Command CODE for GameBoot Status
     */
    public static final int SERVICE_COMMAND_GAME_BOOT2 = 0x018;
    /**
     * Command CODE for Start UDP discovery.
     */
    public static final int SERVICE_COMMAND_START_DISCOVERY = 0x015;
    /**
     * Command CODE for Stop UDP discovery.
     */
    public static final int SERVICE_COMMAND_STOP_DISCOVERY = 0x016;
    /**
     * Command CODE for User logout.
     */
    public static final int SERVICE_COMMAND_LOGOUT = 0x017;

    /**
     * Command CODE for Get TitleID.
     */
    public static final int SERVICE_COMMAND_GET_TITLE_ID = 0x019;

    /**
     * Command CODE for BootDialogCancel2.
     */
    public static final int SERVICE_COMMAND_BOOT_DIALOG_CANCEL2 = 0x01D;

    /**
     * Command CODE for sending ClientStatus.
     */
    public static final int SERVICE_COMMAND_SEND_CLIENT_STATUS = 0x01E;

    /**
     * Command CODE for IScommand of Anonymous login.
     */
    public static final int SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY = 0x01A;

    /**
     * Command CODE for Start Anonymous Discovery
     */
    public static final int SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY = 0x01B;

    /**
     * Command CODE for Cancel Anonymous Discovery
     */
    public static final int SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY = 0x01C;

    /**
     * Command CODE for Request CommentViewerStart
     */
    public static final int SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST = 0x01F;

    /**
     * Command CODE for CommentViewerEvent
     */
    public static final int SERVICE_COMMAND_COMMENT_VIEWER_EVENT = 0x020;

    /**
     * Command CODE for CommentViewerSendComment
     */
    public static final int SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT = 0x021;

    /**
     * Command CODE for changing the sign-in SSO type
     */
    public static final int SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE = 0x022;

    /**
     * Appends without checking for duplicates, so a callback registered twice receives every
     * broadcast twice; the list size also decides whether SERVICE_COMMAND_CLOSE really closes the
     * session.
     */
    @Override
    public void registerCallback(final ICompanionUtilSessionServiceCallback callback) {
        mCallbackList.add(callback);
        final int size = mCallbackList.size();
        CompanionUtilLogUtil.i(TAG, "ISessionService.Stub registerCallback[" + size + "]");
    }

    /**
     * ArrayList.remove drops only the first equal entry and does nothing when the callback is
     * absent; the size logged afterwards is the count SERVICE_COMMAND_CLOSE compares against.
     */
    @Override
    public void unregisterCallback(final ICompanionUtilSessionServiceCallback callback) {
        mCallbackList.remove(callback);
        final int size = mCallbackList.size();
        CompanionUtilLogUtil.i(TAG, "ISessionService.Stub unregisterCallback[" + size + "]");
    }

    /**
     * Hands out the result of clone() instead of the field itself, or null when no server has been
     * set by SET_SERVERDATA, START_DISCOVERY or a discovery refresh.
     */
    @Override
    public CompanionUtilServerData getServerData() {
        return (mServerData != null) ? mServerData.clone() : null;
    }

    /**
     * Central dispatcher for client commands and also for internal force closes from the alarm
     * receiver, Wi-Fi receiver, standby result and account callback. Most branches return the
     * accumulated result array, which is empty unless a branch adds to it; START_DISCOVERY on
     * success, STOP_DISCOVERY and LOGOUT return null, so callers must handle null as well as empty
     * arrays. Unknown codes return an empty array.
     */
    @Override
    public String[] serviceCommand(final int command, final Object list) {
        CompanionUtilLogUtil.i(TAG, "ISessionService.serviceCommand[" + command + "]");
        // Collects strings and ints in order; toArray turns them into the String[] handed back to
        // the caller.
        final CompanionUtilStringArray result = new CompanionUtilStringArray();
        switch (command) {
        // ISessionService.serviceCommand[0]
            case SERVICE_COMMAND_SESSION_ALIVE:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SESSION_ALIVE");
                // A missing session and a dead socket both yield an empty array, so callers see
                // the same answer for either; a live socket with no server data also yields an
                // empty array.
                if (mSession == null) {
                    CompanionUtilLogUtil.d(TAG, "ISessionService.serviceCommand session==null");
                    return result.toArray();
                }
                if (!mSession.isSocketAlive()) {
                    CompanionUtilLogUtil.d(TAG, "ISessionService.serviceCommand isSocketAlive==false");
                    return result.toArray();
                }
                CompanionUtilLogUtil.d(TAG, "ISessionService.serviceCommand isSocketAlive==true");
                // With a live socket the answer has five entries in this fixed order: guid, name,
                // IP address, port, status.
                if (mServerData != null) {
                    result.add(mServerData.getGuid());
                    result.add(mServerData.getName());
                    result.add(mServerData.getIpAddress());
                    result.add(mServerData.getPort());
                    result.add(mServerData.getStatus());
                }
                return result.toArray();
        // ISessionService.serviceCommand[1]
            case SERVICE_COMMAND_SET_SERVERDATA: {
                // The argument must be a ConcurrentHashMap holding the server under the key
                // "ServerData"; any other type throws ClassCastException, and a missing key sets
                // mServerData to null.
                final ConcurrentHashMap< String, Object > data = (ConcurrentHashMap< String, Object >) list;
                // The previous selection is kept only to compare guids and carry over the standby
                // flag, which is learned from the login result and not part of fresh server data.
                final CompanionUtilServerData oldServerData = mServerData;
                mServerData = (CompanionUtilServerData) data.get("ServerData");
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_SERVERDATA[" + mServerData + "]");
                // same guid keeps the standby flag, a different guid force closes the session.
                if (oldServerData != null && mServerData != null) {
                    // Example: old guid A with standby supported, new data also guid A, so the new
                    // object inherits supported; new data with guid B force-closes the session to
                    // A instead. When either side is null the selection is simply replaced and
                    // nothing is closed.
                    if (oldServerData.getGuid().equals(mServerData.getGuid()) != false) {
                        mServerData.setSupportStandbyMode(oldServerData.getSupportStandbyMode());
                    }
                    else {
                        // Re-enters this method, so the alarms, the foreground task and any
                        // pending standby request are dropped along with the session.
                        serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
                    }
                }
            }
                return result.toArray();
        // ISessionService.serviceCommand[3]
            case SERVICE_COMMAND_LOGIN:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_LOGIN");
                // if status standby,then discover send to wakeup
                if (mIsGameCompanion == true && mDiscovery != null && mServerData.getStatus() == 2) {
                    // While this flag is set, deleteServer and changeServer from discovery act on
                    // the selected guid to finish or abandon the wakeup.
                    mIsWakeup = true;
                    CompanionUtilLogUtil.d(TAG, "STATUS_STANDBY .. start wakeup");
                    final String acountid = CompanionUtilStoreAccount.getInstance().getmAccountId();

                    if (mWakeup != null) {
                        // Stops any wakeup still sending before it is replaced, so only one wakeup
                        // runs at a time.
                        mWakeup.stopWakeup();
                    }
                    // The wakeup object is built for each login, with the address selected at that time.
                    mWakeup = new CompanionUtilWakeup(mServerData.getIpAddress(), 987, acountid);

                    mWakeup.startWakeup();
                    // Search mode is set to 1 for the wakeup; deleteServer later sets it to 0 and
                    // a successful changeServer sets it to 2.
                    mDiscovery.setSearchMode(1);
                }
                else {
                    // Any previous session is stopped before a new one is built, so the service
                    // never keeps two sessions alive through this field.
                    if (mSession != null) {
                        mSession.stopSession();
                    }
                    mSession = new CompanionUtilSession(mServerData.getIpAddress(), mServerData.getPort());
                    // Session events come back to this service's ICompanionUtilSessionCallback
                    // methods, which cache data and broadcast to clients.
                    mSession.setCallback(CompanionUtilSessionService.this);
                    // Timers and the foreground task are started before the session, so the health
                    // checks are already armed when the connection begins; startAlarm also
                    // replaces any foreground task still running.
                    startAlarm();
                    mSession.startSession();
                }
                return result.toArray();
        // ISessionService.serviceCommand[4]
            case SERVICE_COMMAND_CLOSE:
                // Alarms and the pending standby request are always dropped here, even when the
                // session survives. Example: two clients registered and one sends CLOSE, so the
                // size is 2, the session stays open, but its timers are cancelled.
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CLOSE [" + mCallbackList.size() + "]");
                cancelAlarm();
                mServiceCommandStandby = null;
                if (mSession != null) {
                    // close the session only when at most one callback is registered
                    if (mCallbackList.size() <= 1) {
                        mSession.stopSession();
                        mSession = null;
                    }
                }
                return result.toArray();
        // ISessionService.serviceCommand[5]
            case SERVICE_COMMAND_FORCE_CLOSE:
                // Unlike CLOSE, this ignores how many callbacks are registered and always stops
                // and drops the session.
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_FORCE_CLOSE");
                cancelAlarm();
                mServiceCommandStandby = null;
                if (mSession != null) {
                    mSession.stopSession();
                    mSession = null;
                }
                return result.toArray();
        // ISessionService.serviceCommand[8]
            case SERVICE_COMMAND_GAME_BOOT:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT");
                // Answers -1 once the boot request is handed to the session, or 3 (the value of
                // SERVICE_RESULT_SEQUENCE_ERROR) when there is no session. The title list comes
                // from SET_TITLE_ID and may still be null.
                if (mSession != null) {
                    mSession.gameBoot(mTitleIdList);
                    result.add(-1);
                }
                else {
                    result.add(3);
                }
                return result.toArray();
        // ISessionService.serviceCommand[B]
            case SERVICE_COMMAND_OSK_START:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_START");
                // OSK commands are silently dropped without a session, and the argument is passed
                // to the session without being checked here.
                if (mSession != null) {
                    mSession.oskStart();
                }
                return result.toArray();
        // ISessionService.serviceCommand[C]
            case SERVICE_COMMAND_OSK_CHANGE_STRING:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_CHANGE_STRING");
                if (mSession != null) {
                    mSession.oskChgStr(list);
                }
                return result.toArray();
        // ISessionService.serviceCommand[D]
            case SERVICE_COMMAND_OSK_CONTROL:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_CONTROL");
                if (mSession != null) {
                    mSession.oskControl(list);
                }
                return result.toArray();
        // ISessionService.serviceCommand[F]
            case SERVICE_COMMAND_SET_TITLE_ID:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_TITLE_ID");
                // Stores the caller's list reference after an unchecked cast; GAME_BOOT,
                // START_DISCOVERY and GET_TITLE_ID all read this field.
                mTitleIdList = (ArrayList< String >) list;
                return result.toArray();
        // ISessionService.serviceCommand[10]
            case SERVICE_COMMAND_GAME_BOOT_RESET:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT_RESET");
                if (mSession != null) {
                    mSession.gameBootReset();
                }
                return result.toArray();
        // ISessionService.serviceCommand[11]
            case SERVICE_COMMAND_STANDBY:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STANDBY");
                // Clearing first means a null argument or one of another type leaves no pending
                // standby request behind.
                mServiceCommandStandby = null;
                if (list != null && list instanceof CompanionUtilServiceCommandStandby) {
                    mServiceCommandStandby = (CompanionUtilServiceCommandStandby) list;
                }
                // With a request object and a session, the request stays pending until
                // standbyResultCallback delivers -1 and force-closes; without a session it is
                // answered with -1 at once. Without a request object, standby is sent with delay 0
                // and the session is not closed afterwards.
                if (mServiceCommandStandby != null) {
                    if (mSession != null) {
                        mSession.standbyRequest(mServiceCommandStandby.getDelay());
                    }
                    else {
                        mServiceCommandStandby.deliver(-1);
                        mServiceCommandStandby = null;
                    }
                }
                else {
                    if (mSession != null) {
                        mSession.standbyRequest(0L);
                    }
                }
                return result.toArray();
        // ISessionService.serviceCommand[12]
            case SERVICE_COMMAND_STANDBY_RESET:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STANDBY_RESET");
                // Dropping the pending request means a later standby result no longer triggers the
                // force close.
                mServiceCommandStandby = null;
                if (mSession != null) {
                    mSession.standbyResetRequest();
                }
                return result.toArray();
        // ISessionService.serviceCommand[13]
            case SERVICE_COMMAND_RC_STATUS:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_RC_STATUS");
                if (mSession != null) {
                    mSession.remoteControlRequest(list);
                }
                return result.toArray();
        // ISessionService.serviceCommand[14]
            case SERVICE_COMMAND_RETRY_LOGIN:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_RETRY_LOGIN");
                if (mSession != null) {
                    mSession.retryLogin();
                }
                return result.toArray();
        // ISessionService.serviceCommand[15]
            case SERVICE_COMMAND_START_DISCOVERY:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_START_DISCOVERY");
                // With an argument, the selected server is replaced and its IP is passed as the
                // discovery target; without one, null is passed and the server selection is left
                // as it was.
                String broadcastAddress = null;
                if (list != null) {
                    final ConcurrentHashMap< String, Object > data = (ConcurrentHashMap< String, Object >) list;
                    mServerData = (CompanionUtilServerData) data.get("ServerData");
                    broadcastAddress = mServerData.getIpAddress();
                }
                // Set before the start attempt, so it stays true even when starting fails; nothing
                // in this class sets it back to false, and LOGIN checks it to choose the wakeup
                // path.
                mIsGameCompanion = true;

                // The discovery object is created once and reused by later starts until a failed
                // start drops it.
                if (mDiscovery == null) {
                    mDiscovery = new CompanionUtilDiscovery(CompanionUtilManager.isEmulator(), CompanionUtilManager.mBroadCastAddress);
                    mDiscovery.setCallback(CompanionUtilSessionService.this);
                }
                // On failure the object is released so the next start builds a new one, and the
                // caller gets {"false"}; success is signalled by a null return, not by an array.
                if (mDiscovery.startDiscovery(broadcastAddress, mTitleIdList) == false) {
                    mDiscovery = null;
                    return new String[] {
                        "false"
                    };
                }
                return null;
        // ISessionService.serviceCommand[16]
            case SERVICE_COMMAND_STOP_DISCOVERY:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STOP_DISCOVERY");
                // Stops both senders but keeps the objects, so a later START_DISCOVERY reuses
                // mDiscovery and the next LOGIN replaces mWakeup.
                if (mDiscovery != null) {
                    mDiscovery.stopDiscovery();
                }

                if (mWakeup != null) {
                    mWakeup.stopWakeup();
                }
                mIsWakeup = false;
                return null;
        // ISessionService.serviceCommand[17]
            case SERVICE_COMMAND_LOGOUT:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_LOGOUT");
                // Returns null at once; the outcome arrives later through logoutResultCallback as
                // SERVICE_CALLBACK_AFTER_LOGOUT.
                if (mSession != null) {
                    mSession.logout();
                }
                return null;
        // ISessionService.serviceCommand[18]
            case SERVICE_COMMAND_GAME_BOOT2:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT2");
                // Uses the same -1 when sent and 3 when there is no session convention as
                // GAME_BOOT.
                if (mSession != null) {
                    mSession.gameBoot2(list);
                    result.add(-1);
                }
                else {
                    result.add(3);
                }
                return result.toArray();
        // ISessionService.serviceCommand[19]
            case SERVICE_COMMAND_GET_TITLE_ID:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_TITLE_ID");
                // Gives an empty array when no list was set, otherwise a new array filled from the
                // stored list.
                if (mTitleIdList == null) {
                    return result.toArray();
                }
                return mTitleIdList.toArray(new String[mTitleIdList.size()]);
        // ISessionService.serviceCommand[1D]
            case SERVICE_COMMAND_BOOT_DIALOG_CANCEL2:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_BOOT_DIALOG_CANCEL2");
                if (mSession != null) {
                    mSession.bootDialogCancel2(list);
                }
                return result.toArray();
        // ISessionService.serviceCommand[1E]
            case SERVICE_COMMAND_SEND_CLIENT_STATUS:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SEND_CLIENT_STATUS");
                if (mSession != null) {
                    mSession.sendClientStatus();
                }
                return result.toArray();
        // ISessionService.serviceCommand[1A]
            case SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY");
                // A missing object and a stopped discovery both report "false".
                if (mAnonymousDiscovery == null || mAnonymousDiscovery.isDiscovery() == false) {
                    result.add("false");
                }
                else {
                    result.add("true");
                }
                return result.toArray();
        // ISessionService.serviceCommand[1B]
            case SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY:

                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY");
                // Created lazily with the shared anonymous callback; this relies on initialize
                // having run, since the callback and mMyHandler are built there.
                if (mAnonymousDiscovery == null) {
                    mAnonymousDiscovery = new CompanionUtilDiscovery(CompanionUtilManager.isEmulator(), CompanionUtilManager.mBroadCastAddress);
                    mAnonymousDiscovery.setCallback(mAnonymousDiscoveryCallback);
                }
                // The start is only attempted when the last known Wi-Fi state is connected, or on
                // an emulator; otherwise the failure result below is produced.
                if (mWifiConnected == true || CompanionUtilManager.isEmulator()) {
                    if (mAnonymousDiscovery.startDiscovery(null, (ArrayList< String >) list) == true) {
                        // Each successful start gets a fresh result object with error -1, detail 0
                        // and reason 0, which AnonymousDiscoveryCallback fills with servers while
                        // discovery runs.
                        mAnonymousDiscoveryResult = new CompanionUtilDiscoveryResult();
                        mAnonymousDiscoveryResult.setError(-1);
                        mAnonymousDiscoveryResult.setDetailError(0);
                        mAnonymousDiscoveryResult.setReason(0);
                        // Removing a pending timeout first keeps an earlier run from firing early;
                        // after 5 * 1000 = 5000 ms the handler stops discovery and broadcasts the
                        // collected result.
                        mMyHandler.removeMessages(MESSAGE_ID_DISCOVERY);
                        mMyHandler.sendEmptyMessageDelayed(MESSAGE_ID_DISCOVERY, 5 * 1000);
                        result.add("true");
                        return result.toArray();
                    }
                    else {
                        // A failed start drops the object, so the next attempt builds a new one.
                        mAnonymousDiscovery = null;
                    }
                }
                // Failure path: a result with SERVICE_RESULT_SEQUENCE_ERROR and reason 1 is posted
                // immediately through the same handler message. Callers therefore always get the
                // outcome later through SERVICE_CALLBACK_AFTER_ANONYMOUS_DISCOVERY, whether the
                // start succeeded or not.
                mAnonymousDiscoveryResult = new CompanionUtilDiscoveryResult();
                mAnonymousDiscoveryResult.setError(SERVICE_RESULT_SEQUENCE_ERROR);
                mAnonymousDiscoveryResult.setDetailError(-2131228671);
                mAnonymousDiscoveryResult.setReason(1);
                mMyHandler.removeMessages(MESSAGE_ID_DISCOVERY);
                mMyHandler.sendEmptyMessage(MESSAGE_ID_DISCOVERY);
                result.add("false");
                return result.toArray();
        // ISessionService.serviceCommand[1C]
            case SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY");
                // Removing the timeout before stopping means a cancelled discovery never
                // broadcasts a result; when discovery is not running this does nothing, so a
                // result already queued still arrives.
                if (mAnonymousDiscovery != null && mAnonymousDiscovery.isDiscovery() == true) {
                    mMyHandler.removeMessages(MESSAGE_ID_DISCOVERY);
                    mAnonymousDiscovery.stopDiscovery();
                }
                return result.toArray();
            case SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
                // Comment viewer requests go to the session uninterpreted and are dropped without
                // a session; results come back through the commentViewer callbacks.
                if (mSession != null) {
                    mSession.commentViewerStartRequest(list);
                }
                return result.toArray();
            case SERVICE_COMMAND_COMMENT_VIEWER_EVENT:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
                if (mSession != null) {
                    mSession.commentViewerEvent(list);
                }
                return result.toArray();
            case SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT");
                if (mSession != null) {
                    mSession.commentViewerSendComment(list);
                }
                return result.toArray();
            case SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE:
                CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE");
                // The argument is cast to Integer; mNpAccountManager exists only after initialize.
                if (list != null) {
                    mNpAccountManager.changeSsoType((Integer) list);
                }
                return result.toArray();
            // none
            default:
                return result.toArray();
        }
    }

    // ////////////////////////////////////
    // Session service methods
    // ////////////////////////////////////

    /**
     * Object initialization.
     */
    public final void initialize(final int intent) {
        // Snapshot of Wi-Fi state used as the baseline by onWifiConnectedChanged, which acts only
        // on changes, and as the gate for anonymous discovery.
        mWifiConnected = CompanionUtilManager.isWifiConnected(getApplicationContext());
        // A new account manager is built on every bind or rebind with the intent value passed
        // through, and terminate shuts it down.
        mNpAccountManager = new CompanionUtilNpAccountManager(getApplicationContext(), mNpAccountManagerCallback);
        mNpAccountManager.initialize(intent);
        // Both receivers registered here are unregistered in terminate; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, which is one reason
        // initialize and terminate must alternate.
        registerReceiver(mConnectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // One receiver handles both alarm actions, so one filter carries both of them.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(CompanionUtilSessionService.REPEAT_ALARM);
        filter.addAction(CompanionUtilSessionService.DISCONNECT_ALARM);
        registerReceiver(mAlarmReceiver, filter);

        // Store data for Quick user exit
        mStoreToken = CompanionUtilStoreToken.getInstance();
        mStoreAccount = CompanionUtilStoreAccount.getInstance();
        mStoreInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        mStoreBaseUrl = CompanionUtilStoreBaseUrl.getInstance();
        mApplicationInfo = CompanionUtilStoreApplicationInfo.getInstance();

        // Store data for Quick Httpd profile screen
        mHttpdStatus = CompanionUtilStoreHttpdStatus.getInstance();

        // Store data for Quick screens status
        mScreenStatus = CompanionUtilStoreScreenStatus.getInstance();

        // Store data for Quick Osk status
        mOskStatus = CompanionUtilStoreOskStatus.getInstance();

        mAnonymousDiscoveryCallback = new AnonymousDiscoveryCallback();

        // The handler is created with the default constructor, so it uses the looper of the thread
        // running initialize, the main thread for onBind and onRebind, and the timeout broadcast
        // runs there.
        mMyHandler = new MyHandler(this);

        // A new bind starts with no pending standby request.
        mServiceCommandStandby = null;
    }

    /**
     * Release object and reset.
     */
    public final void terminate() {
        // Alarms are cancelled only when a session exists. Discovery, the stores, receivers and
        // account manager are released either way.
        if (mSession != null) {
            cancelAlarm();
        }
        if (mDiscovery != null) {
            // Discovery objects are stopped but not nulled, so a later bind reuses them.
            mDiscovery.stopDiscovery();
        }
        if (mAnonymousDiscovery != null) {
            // The pending timeout is removed before stopping, so no anonymous result is broadcast
            // after the last client has unbound.
            mMyHandler.removeMessages(MESSAGE_ID_DISCOVERY);
            mAnonymousDiscovery.stopDiscovery();
        }
        if (mSession != null) {
            // The session is stopped only after its alarms and the foreground task have been
            // cancelled above.
            mSession.stopSession();
            mSession = null;
        }

        // clear data for Quick user exit
        mStoreToken.clear();
        // Cleared because these singletons would otherwise outlive the binding with the previous
        // account's data.
        mStoreAccount.clear();
        mStoreInitialInfo.clear();
        mStoreBaseUrl.clear();
        mApplicationInfo.clear();

        // clear data for httpd profile
        mHttpdStatus.clear();

        // clear data for screens status
        mScreenStatus.clear();

        // clear data for Osk status
        mOskStatus.clear();

        // These calls pair with the registrations in initialize.
        unregisterReceiver(mConnectivityActionReceiver);
        unregisterReceiver(mAlarmReceiver);

        // Shuts down the account manager built in initialize; the next bind creates a new one.
        mNpAccountManager.terminate();

        mServiceCommandStandby = null;
    }

    /**
     * Start timer for disconnect socket or check foreground.
     */
    public final void startAlarm() {
        // Arms both alarms and restarts the foreground polling task, which the alarm receiver
        // reads through isAppForeground.
        CompanionUtilLogUtil.i(TAG, "startAlarm");
        startRepeatAlarm();
        startDisconnectAlarm();

        // start Application Foreground Check
        startAppActiveCheckTask();
    }

    /**
     * Start health connection check timer.
     */
    @SuppressLint("ShortAlarm")
    public final void startRepeatAlarm() {
        CompanionUtilLogUtil.i(TAG, "startRepeatAlarm");
        // The intent names this package explicitly, so only this app's receiver gets it. With
        // request code 0 and FLAG_CANCEL_CURRENT, any earlier pending intent with the same action
        // is replaced.
        final Intent alarmIntent = new Intent();
        alarmIntent.setAction(REPEAT_ALARM);
        alarmIntent.setPackage(this.getPackageName());
        final PendingIntent sender = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // 30 sec from now
        final long firstTime = SystemClock.elapsedRealtime() + (30 * 1000);
        // Interval is 30 sec
        final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, (30 * 1000), sender);
    }

    /**
     * Start detect alarm from last health connection check.
     */
    public final void startDisconnectAlarm() {
        // One-shot deadline 600 * 1000 = 600000 ms ahead, which wakes the device. Calling this
        // again replaces the earlier pending intent, so each call pushes the deadline back.
        // Example: armed at t, then rearmed by a foreground tick at t+30 s, so it fires at t+630
        // s.
        CompanionUtilLogUtil.i(TAG, "startDisconnectAlarm");
        final Intent alarmIntent = new Intent();
        alarmIntent.setAction(DISCONNECT_ALARM);
        alarmIntent.setPackage(this.getPackageName());
        final PendingIntent sender = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // 1 min * 10 from now
        final long firstTime = SystemClock.elapsedRealtime() + (600 * 1000);
        // Reset alarm timer
        // Interval no use
        final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, sender);
    }

    /**
     * Stops any earlier task before starting a new one, so only one polling loop updates the
     * foreground flag.
     */
    public final void startAppActiveCheckTask() {
        if (mTask != null) {
            mTask.setRunning(false);
            mTask.cancel(true);
        }

        mTask = new ApplicationForegroundCheckTask();
        // THREAD_POOL_EXECUTOR is used because the task loops with sleeps and would otherwise hold
        // AsyncTask's default serial executor.
        mTask.setRunning(true);
        // run on the thread pool executor
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancel timer.
     */
    public final void cancelAlarm() {
        // Undoes startAlarm: both alarms and the polling task.
        CompanionUtilLogUtil.i(TAG, "cancelAlarm");
        cancelRepeatAlarm();
        cancelDisconnectAlarm();

        // stop foreground check task
        cancelAppActiveCheckTask();
    }

    /**
     * Cancel health connection check timer.
     */
    public final void cancelRepeatAlarm() {
        CompanionUtilLogUtil.i(TAG, "cancelRepeatAlarm");
        final Intent alarmIntent = new Intent();
        alarmIntent.setAction(REPEAT_ALARM);
        alarmIntent.setPackage(this.getPackageName());
        // AlarmManager.cancel matches by intent equality, so an intent with the same action,
        // package and request code is rebuilt here to identify the repeating alarm.
        final PendingIntent emptysender = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(emptysender);
    }

    /**
     * Cancel detect alarm.
     */
    public final void cancelDisconnectAlarm() {
        CompanionUtilLogUtil.i(TAG, "cancelDisconnectAlarm");
        final Intent alarmIntent = new Intent();
        alarmIntent.setAction(DISCONNECT_ALARM);
        alarmIntent.setPackage(this.getPackageName());
        // Built the same way as in startDisconnectAlarm so the pending deadline matches and is
        // removed.
        final PendingIntent emptysender = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(emptysender);
    }

    /**
     * Nulling the field lets startAppActiveCheckTask tell that no task is running.
     */
    public final void cancelAppActiveCheckTask() {
        if (mTask != null) {
            mTask.setRunning(false);
            mTask.cancel(true);
            mTask = null;
        }
    }

    /**
     * Send connection check packet timer.
     */
    public final BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Any alarm arriving without a live socket cancels both alarms and the polling task,
            // so stale timers stop themselves.
            if (mSession == null || mSession.isSocketAlive() == false) {
                cancelAlarm();
                return;
            }

            // get current application active flag
            final boolean isApplicationActive = isAppForeground();
            CompanionUtilLogUtil.d(TAG, "onReceive : " + isApplicationActive);

            // Repeat tick in the foreground pushes the disconnect deadline another 10 minutes out;
            // in the background it does nothing, so the deadline draws closer. Example: the app
            // goes to the background at t, its last push was at most 30 s earlier, so the
            // disconnect alarm fires within about 10 minutes of t.
            if (intent.getAction().equals(REPEAT_ALARM)) {
                CompanionUtilLogUtil.i(TAG, "ACTION_REPEAT_ALARM time up");
                if (isApplicationActive == true) {
                    startDisconnectAlarm();
                }
            }
            // disconnected
            else if (intent.getAction().equals(DISCONNECT_ALARM)) {
                CompanionUtilLogUtil.i(TAG, "ACTION_DISCONNECT_ALARM time up");
                // if foreground, resest timer
                if (isApplicationActive == true) {
                    startDisconnectAlarm();
                }
                // if background, close connection
                else {
                    serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
                }
            }
        }
    };

    /**
     * Implements callback for send to upper side.
     *
     * @param what    the definition the command.
     * @param obj    the object param to send upper side.
     */
    public final void broadCast(final int what, final Object obj) {
        // Iterates over a copy so a callback may register or unregister during the loop without a
        // ConcurrentModificationException.
        final ArrayList< ICompanionUtilSessionServiceCallback > callbackList = new ArrayList< ICompanionUtilSessionServiceCallback >(mCallbackList);
        for (final ICompanionUtilSessionServiceCallback callback : callbackList) {
            callback.onResultReady(what, obj);
        }
    }

    // ////////////////////////////////////
    // CompanionUtilSession Callback methods
    // ////////////////////////////////////

    @Override
    public void loginResultCallback(final CompanionUtilPacketLoginResult result) {
        CompanionUtilLogUtil.i(TAG, "loginResultCallback Result" + result);
        // store standby mode supported flag
        if (mServerData != null) {
            // A standby option of 0 marks standby as supported and any other value marks it
            // unsupported; SET_SERVERDATA keeps this flag when the same guid is set again.
            mServerData.setSupportStandbyMode(result.getStandbyOption() == 0);
        }
        // Clients are notified before discovery is stopped; discovery stops after any login
        // result, success or not.
        broadCast(SERVICE_CALLBACK_AFTER_LOGIN, result);
        if (mDiscovery != null) {
            mDiscovery.stopDiscovery();
        }
    }

    @Override
    public void logoutResultCallback(final CompanionUtilPacketLogoutResult result) {
        CompanionUtilLogUtil.i(TAG, "logoutResultCallback Result" + result);
        // Pure relay: logout results are only broadcast, with nothing cached.
        broadCast(SERVICE_CALLBACK_AFTER_LOGOUT, result);
    }

    @Override
    public void bootResultCallback(final CompanionUtilPacketBootResult result) {
        CompanionUtilLogUtil.i(TAG, "PacketBootResult Result " + result);
        // Boot results are only broadcast; the service keeps no boot state.
        broadCast(SERVICE_CALLBACK_AFTER_GAME_BOOT, result);
    }

    @Override
    public void bootResult2Callback(final CompanionUtilPacketBootResult2 result) {
        CompanionUtilLogUtil.i(TAG, "PacketBootResult2 Result " + result);
        broadCast(SERVICE_CALLBACK_AFTER_GAME_BOOT2, result);
    }

    @Override
    public void oskStartResultCallback(final CompanionUtilPacketOSKStartResult result) {
        CompanionUtilLogUtil.i(TAG, "oskStartResultCallback Result " + result);
        // OSK results are relayed as-is; OSK open state is tracked only from server status
        // packets.
        broadCast(SERVICE_CALLBACK_AFTER_OSK_START, result);
    }

    @Override
    public void oskChangeStringsCallback(final CompanionUtilPacketOSKChangeStrings result) {
        CompanionUtilLogUtil.i(TAG, "oskChangeStringsCallback Result " + result);
        broadCast(SERVICE_CALLBACK_AFTER_OSK_CHG_STR, result);
    }

    @Override
    public void oskControlCallback(final CompanionUtilPacketOSKControl packet) {
        CompanionUtilLogUtil.i(TAG, "oskControlCallback Option [" + packet.getOption() + "]");
        broadCast(SERVICE_CALLBACK_AFTER_OSK_CONTROL, packet);
    }

    @Override
    public void standbyResultCallback(final CompanionUtilPacketStandbyResult result) {
        CompanionUtilLogUtil.i(TAG, "standbyResultCallback Result " + result);
        broadCast(SERVICE_CALLBACK_AFTER_STANDBY, result);
        // A pending standby request set by SERVICE_COMMAND_STANDBY is answered with -1 and the
        // session force-closed; without one the session stays open after standby.
        if (mServiceCommandStandby != null) {
            mServiceCommandStandby.deliver(-1);
            mServiceCommandStandby = null;
            // close
            serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
        }
    }

    @Override
    public void httpdStatusCallback(final CompanionUtilPacketHttpdStatus packet) {
        CompanionUtilLogUtil.i(TAG, "httpdStatusCallback Result " + packet);
        // store data for quick foor httpd profile
        mHttpdStatus.setStatus(packet.getStatusHttpd());
        mHttpdStatus.setPort(packet.getPort());
        mHttpdStatus.setOrientation(packet.getOptionOrientation());
        mHttpdStatus.setSupportHostInformation(packet.isSupportHostInformation());
        mHttpdStatus.setLanguage(packet.getOptionLanguage());
        mHttpdStatus.setDateFormat(packet.getOptionDateFormat());
        mHttpdStatus.setTimeFormat(packet.getOptionTimeFormat());
        mHttpdStatus.setTimeZone(packet.getOptionTimeZoneOffset());
        mHttpdStatus.setSummertime(packet.getOptionSummertimeSetting());
        mHttpdStatus.setSupportZoom(packet.isSupportZoom());

        // send to upper
        broadCast(SERVICE_CALLBACK_AFTER_HTTPD_STATUS, packet);
    }

    @Override
    public void screenStatusCallback(final CompanionUtilPacketScreenStatus packet) {
        CompanionUtilLogUtil.i(TAG, "screenStatusCallback Result " + packet);
        // store for quick
        mScreenStatus.setStatus(packet.getStatus());

        broadCast(SERVICE_CALLBACK_AFTER_SCREEN_STATUS, packet);
    }

    @Override
    public void serverStatusCallback(final CompanionUtilPacketServerStatus packet) {
        CompanionUtilLogUtil.i(TAG, "serverStatusCallback Result " + packet);

        // check comment viewer on-air change
        final boolean currentRc = mScreenStatus.isCommentViewerOnAir();
        final boolean newRc = packet.isCommentViewerOnAir();
        mScreenStatus.setCommentViewerOnAir(newRc);
        if (currentRc != newRc) {
            broadCast(SERVICE_CALLBACK_AFTER_REMOTE_CONTROL, newRc);
        }

        // check osk status
        final boolean oldOsk = mOskStatus.isServerOskOpened();
        final boolean newOsk = packet.isOskOpened();
        mOskStatus.setServerOpened(newOsk);
        if (oldOsk != newOsk) {
            broadCast(SERVICE_CALLBACK_AFTER_OSK_SERVER_OPENED_FLAG_CHANGED, newOsk);
        }
    }

    @Override
    public void socketCloseCallback() {
        CompanionUtilLogUtil.i(TAG, "socketCloseCallback");

        // reset oskStatus
        if (mOskStatus.isServerOskOpened()) {
            broadCast(SERVICE_CALLBACK_AFTER_OSK_SERVER_OPENED_FLAG_CHANGED, false);
        }

        // reset datas
        mHttpdStatus.clear();
        mScreenStatus.clear();
        mOskStatus.clear();

        // The socket is gone, so the health timers and the pending standby request are dropped
        // before clients get the close event.
        cancelAlarm();
        mServiceCommandStandby = null;
        broadCast(SERVICE_CALLBACK_AFTER_SOCKET_CLOSE, null);
    }

    @Override
    public void commentViewerStartResultCallback(final CompanionUtilPacketCommentViewerStartResult result) {
        CompanionUtilLogUtil.i(TAG, "commentViewerStartResultCallback Result " + result);
        // Comment viewer results are relayed unchanged to every registered callback.
        broadCast(SERVICE_CALLBACK_AFTER_COMMENT_VIEWER_START, result);
    }

    @Override
    public void commentViewerNewCommentCallback(final CompanionUtilPacketCommentViewerNewComment result) {
        CompanionUtilLogUtil.i(TAG, "commentViewerNewCommentCallback Result " + result);
        broadCast(SERVICE_CALLBACK_AFTER_COMMENT_VIEWER_NEW_COMMENT, result);
    }

    @Override
    public void commentViewerNewCommentHalfCallback(final CompanionUtilPacketCommentViewerNewCommentHalf result) {
        CompanionUtilLogUtil.i(TAG, "commentViewerNewCommentHalfCallback Result " + result);
        broadCast(SERVICE_CALLBACK_AFTER_COMMENT_VIEWER_NEW_COMMENT_HALF, result);
    }

    @Override
    public void commentViewerEventCallback(final CompanionUtilPacketCommentViewerEvent result) {
        CompanionUtilLogUtil.i(TAG, "commentViewerEventCallback Result " + result);
        broadCast(SERVICE_CALLBACK_AFTER_COMMENT_VIEWER_EVENT, result);
    }

    // ////////////////////////////////////
    // CompanionUtilDiscovery Callback methods
    // ////////////////////////////////////

    /**
     * Connectivity api broadcast receiver.
     */
    public final BroadcastReceiver mConnectivityActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Re-reads the Wi-Fi state on every connectivity broadcast rather than trusting the
            // intent extras.
            onWifiConnectedChanged(CompanionUtilManager.isWifiConnected(getApplicationContext()));
        }
    };

    /**
     * Event when the Wi-Fi connection state change.
     *
     * @param connected the state of connecting network.
     */
    public final void onWifiConnectedChanged(final boolean connected) {
        // Not change
        if (connected == mWifiConnected) {
            return;
        }
        // Only transitions are acted on; a reconnect just records true, while a disconnect
        // force-closes the session.
        mWifiConnected = connected;
        if (connected == false) {
            CompanionUtilLogUtil.i(TAG, "Wifi Disconnected!!");
            serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
        }
    }

    /**
     * Implements ICompanionUtilDiscoveryCallback for connected server information processing.
     *
     * @param data the server parameter.
     */
    @Override
    public void addServer(final CompanionUtilServerData data) {
        CompanionUtilLogUtil.d(TAG + ":addServer", data.toString());
        // Every discovered server is broadcast; the selected server is refreshed from a copy only
        // when its guid matches.
        broadCast(SERVICE_CALLBACK_AFTER_ADD_SERVER, data);

        if (mServerData != null && data.getGuid().equals(mServerData.getGuid()) == true) {
            mServerData = data.clone();
        }
    }

    @Override
    public void deleteServer(final CompanionUtilServerData data) {
        CompanionUtilLogUtil.d(TAG + ":deleteServer", data.toString());
        broadCast(SERVICE_CALLBACK_AFTER_DELETE_SERVER, data);
        // While waking, the selected server disappearing ends the wakeup: clients get a login
        // result built here so that waiters receive an answer, and discovery and wakeup are
        // stopped with search mode reset to 0.
        if (mServerData != null && mIsWakeup == true && data.getGuid().equals(mServerData.getGuid()) == true) {
            broadCast(SERVICE_CALLBACK_AFTER_LOGIN, new CompanionUtilPacketLoginResult(2050, 0));
            mDiscovery.stopDiscovery();
            mWakeup.stopWakeup();
            mIsWakeup = false;
            mDiscovery.setSearchMode(0);
        }
    }

    @Override
    public void changeServer(final CompanionUtilServerData data) {
        CompanionUtilLogUtil.d(TAG + ":changeServer", data.toString());
        broadCast(SERVICE_CALLBACK_AFTER_CHANGE_SERVER, data);
        // Only the selected guid during a wakeup is handled; the wakeup ends whatever the new
        // status is. Status 1 then opens a session the same way as LOGIN's direct path; any other
        // status ends the wakeup with no session and no login result.
        if (mServerData != null && mIsWakeup == true && data.getGuid().equals(mServerData.getGuid()) == true) {
            mDiscovery.stopDiscovery();
            mWakeup.stopWakeup();
            mIsWakeup = false;

            if (data.getStatus() == 1) {
                mServerData = data.clone();
                if (mSession != null) {
                    mSession.stopSession();
                }
                mSession = new CompanionUtilSession(mServerData.getIpAddress(), mServerData.getPort());
                mSession.setCallback(CompanionUtilSessionService.this);
                startAlarm();
                mSession.startSession();
                // Search mode 2 is set after discovery has been stopped for this wakeup.
                mDiscovery.setSearchMode(2);
            }
        }
    }

    @Override
    public String getWifiIpAddress() {
        return getWifiIp();
    }

    /**
     * get self WiFi ip address for UDP bind
     *
     * @return WiFi ipaddress, followed by the broadcast address when DHCP info is available. null if not available.
     */
    public String getWifiIp() {

        // permission check
        if (CompanionUtilRuntimePermissionUtils.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) == false) {
            CompanionUtilLogUtil.w(TAG, "no permission warning:android.Manifest.permission.ACCESS_WIFI_STATE");
            return null;
        }
        final WifiManager cls = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiinfo = cls.getConnectionInfo();

        if (wifiinfo == null) {
            return null;
        }
        // ip part
        final int ipAddInt = wifiinfo.getIpAddress();
        final String ipInt = intToIpString(ipAddInt);

        // subnet mask part
        final DhcpInfo dhinfo = cls.getDhcpInfo();

        if (dhinfo == null) {
            return ipInt;
        }
        // create broadcast address
        final int broadCastAddInt = ipAddInt | ~(dhinfo.netmask);
        final String broadCastInt = intToIpString(broadCastAddInt);
        return ipInt + "," + broadCastInt;
    }

    /**
     * Parse integer format ipaddress to String
     *
     * @param ip ipaddress by integer format.
     * @return ip address by String format.
     */
    public final String intToIpString(int ip) {
        int addressByte = ip & 0xFF;
        final StringBuilder sb = new StringBuilder();
        sb.append(addressByte).append('.');
        ip = ip >> 8;
        addressByte = ip & 0xFF;
        sb.append(addressByte).append('.');
        ip = ip >> 8;
        addressByte = ip & 0xFF;
        sb.append(addressByte).append('.');
        ip = ip >> 8;
        addressByte = ip & 0xFF;
        sb.append(addressByte);
        return sb.toString();
    }

    /**
     * Return the service binder.
     */
    public class SessionServiceBinder extends Binder {

        /**
         * Implements get service object, this method is referenced by application service connection.
         *
         * @return ISessionService Return the service object.
         */
        public ICompanionUtilSessionService getService() {
            // Returns the outer service, which already implements ICompanionUtilSessionService.
            return CompanionUtilSessionService.this;
        }
    }

    private static class MyHandler extends Handler {
        /**
         * A weak reference keeps a queued delayed timeout from holding the service alive; if the
         * service is gone, the message is dropped.
         */
        public final WeakReference< CompanionUtilSessionService > mService;

        public MyHandler(final CompanionUtilSessionService service) {
            mService = new WeakReference< CompanionUtilSessionService >(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            CompanionUtilLogUtil.d(TAG, "what[" + msg.what + "]");

            final CompanionUtilSessionService service = mService.get();
            if (service == null) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_ID_DISCOVERY:
                    // discovery may already be released when starting it failed
                    if (service.mAnonymousDiscovery != null) {
                        service.mAnonymousDiscovery.stopDiscovery();
                    }
                    // Broadcasts whatever result the last START_ANONYMOUS_DISCOVERY built: servers
                    // collected during the 5 s window, or the error result for a failed start.
                    service.broadCast(SERVICE_CALLBACK_AFTER_ANONYMOUS_DISCOVERY, service.mAnonymousDiscoveryResult);
                    break;
            }
        }
    }

    /**
     * Receives the anonymous discovery's events and folds them into mAnonymousDiscoveryResult
     * instead of broadcasting each one; the field is read on every call, so events go to the
     * result of the current run.
     */
    class AnonymousDiscoveryCallback implements ICompanionUtilDiscoveryCallback {

        @Override
        public void addServer(final CompanionUtilServerData data) {
            CompanionUtilLogUtil.d(TAG, "Anonymous:addServer");
            mAnonymousDiscoveryResult.addServer(data);
        }

        @Override
        public void deleteServer(final CompanionUtilServerData data) {
            CompanionUtilLogUtil.d(TAG, "Anonymous:deleteServer");
            mAnonymousDiscoveryResult.deleteServer(data);
        }

        @Override
        public void changeServer(final CompanionUtilServerData data) {
            CompanionUtilLogUtil.d(TAG, "Anonymous:changeServer");
            mAnonymousDiscoveryResult.changeServer(data);
        }

        @Override
        public String getWifiIpAddress() {
            // Uses the same IP and broadcast lookup as the main discovery.
            return CompanionUtilSessionService.this.getWifiIp();
        }

    }

    /**
     * NP account Manager callback object
     */
    public final ICompanionUtilNpAccountManagerCallback mNpAccountManagerCallback = new ICompanionUtilNpAccountManagerCallback() {

        @Override
        public void handleEvent(final CompanionUtilNpAccountManager.EventType type, final Bundle bundle) {
            CompanionUtilLogUtil.i(TAG, "notifyEvent:" + type);
            switch (type) {
                case INSTANCE_INVALIDATED:
                    notifyAccountUpdated(type);
                    break;
                case ACCOUNT_SIGNED_OUT:
                    notifyAccountUpdated(type);
                    break;
                case ACCOUNT_CHANGED:
                    // check digest
                    if (checkMatchDigest(bundle) == false) {
                        notifyAccountUpdated(type);
                    }
                    break;
                case ACCOUNT_REMOVED:
                    notifyAccountUpdated(type);
                    break;
                default:
                    break;
            }
        }

        /**
         * check digest is matched or unmatched
         *
         * @param bundle account info from np manager
         */
        public final boolean checkMatchDigest(final Bundle bundle) {

            // Example: stored digest "abc" and bundle "pl1" equal to "abc" gives true, so nothing
            // happens; an empty or missing value, a different value or a null bundle gives false
            // and the account is treated as changed.
            boolean ret = false;
            if (bundle != null) {
                final String digest = bundle.getString("pl1", "");
                // now digest
                final String now = mStoreToken.getToken().digest;
                // changed digest
                CompanionUtilLogUtil.d(TAG, "[now]:" + now + " [chg]:" + digest);
                ret = digest.isEmpty() == false && digest.equals(now);
            }
            CompanionUtilLogUtil.d(TAG, "checkMatchDigest: " + ret);

            return ret;
        }

        public void notifyAccountUpdated(final CompanionUtilNpAccountManager.EventType reason) {
            // Acts only when an access token is held. It clears token and account before
            // force-closing and broadcasting, so clients handling
            // SERVICE_CALLBACK_AFTER_NP_ACCOUNT_CHANGED already see the cleared stores.
            final boolean hasAccessToken = CompanionUtilStoreToken.getInstance().hasAccessToken();
            CompanionUtilLogUtil.d(TAG, "notifyAccountUpdated:[" + hasAccessToken + "]" + reason);
            if (hasAccessToken == true) {
                // clear token and account.
                CompanionUtilStoreToken.getInstance().clear();
                CompanionUtilStoreAccount.getInstance().clear();
                // force exit
                serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
                // callback
                broadCast(SERVICE_CALLBACK_AFTER_NP_ACCOUNT_CHANGED, reason);
            }
        }
    };

    /**
     * Check application in foreground or background by AsyncTask. use foreground value to keep connection check when restart connection.
     */
    private class ApplicationForegroundCheckTask extends AsyncTask< Void, String, String > {
        /**
         * Running flag for another thread
         */
        public boolean mIsRunning = false;

        @Override
        public String doInBackground(final Void... params) {
            // Publishes a progress tick and then sleeps 10 s, for as long as the running flag
            // stays set. cancel(true) interrupts the sleep, the exception is logged, and the loop
            // exits on its next check because setRunning(false) is called first.
            CompanionUtilLogUtil.d(TAG, "doInBackground start");
            while (mIsRunning) {
                publishProgress("");
                try {
                    Thread.sleep(10 * 1000);
                } catch (final Exception e) {
                    CompanionUtilLogUtil.e(TAG, e.getClass() + " : " + e.getCause());
                }
            }
            CompanionUtilLogUtil.d(TAG, "doInBackground end");
            return null;
        }

        @Override
        public void onProgressUpdate(final String... progress) {
            // Progress updates run on the main thread, so the foreground check runs there and its
            // answer goes through the synchronized setter for the alarm receiver to read.
            super.onProgressUpdate(progress);
            setAppForeground(isApplicationActive());
        }

        @Override
        public void onPostExecute(final String result) {
            super.onPostExecute(result);
            CompanionUtilLogUtil.d(TAG, "onPostExecute");
        }

        public void setRunning(final boolean isRunning) {
            mIsRunning = isRunning;
        }

        public final boolean isApplicationActive() {

            CompanionUtilLogUtil.d(TAG, "isApplicationActive");
            try {
                // Result is true only when a process named after this package has importance 100,
                // the foreground level; any other importance, or no match, gives false.
                final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                final List< ActivityManager.RunningAppProcessInfo > appProcesses = activityManager.getRunningAppProcesses();
                // no process list, treat as foreground
                if (appProcesses == null) {
                    // A null process list, like an exception below, counts as foreground, so
                    // uncertainty keeps the connection instead of closing it.
                    CompanionUtilLogUtil.w(TAG, "isApplicationActive:true[appProcesses is null]");
                    return true;
                }
                final String applicationPackage = getPackageName();
                for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.processName.equals(applicationPackage)) {
                        CompanionUtilLogUtil.d(TAG, "isApplicationActive:true:importance = " + appProcess.importance);
                        // found current app
                        // ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND = 100
                        if (appProcess.importance == 100) {
                            CompanionUtilLogUtil.d(TAG, "isApplicationActive:true");
                            return true;
                        }
                    }
                }
                CompanionUtilLogUtil.d(TAG, "isApplicationActive:false");
            }
            // if exception, foreground is true
            catch (final Exception e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + " : " + e.getCause());
                CompanionUtilLogUtil.w(TAG, "isApplicationActive:true[unknown]");
                return true;
            }
            return false;
        }
    }

    // check foreground or background
    public final void setAppForeground(final boolean isForeground) {
        // Written from the main thread by the polling task and read by the alarm receiver; the
        // lock guards both sides.
        synchronized (mSyncObject) {
            mIsAppForeground = isForeground;
        }
    }

    // get foreground or background
    public final boolean isAppForeground() {
        synchronized (mSyncObject) {
            // Returns the last polled value, false before any poll.
            return mIsAppForeground;
        }
    }

    /**
     * load Debug Settings.
     * If debug settings needed, override here and return instance of settings.
     *
     * @return Settings instance. if return null, use default settings.
     */
    @Override
    public CompanionUtilDebugSetting loadDebugSettings() {
        // Returns null on every call, so no debug settings instance is supplied.
        return null;
    }
}
