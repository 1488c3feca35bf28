/*
 * Connects the game's native code to the Xbox SmartGlass SDK. Native calls arrive as public
 * methods, and SDK results and events are packed into a Bundle with an "action" key and handed to
 * CDAndroidNativeCalls.deliverBundle on the Xbox Live channel. onCreate must run before any other
 * method, because it binds the SDK managers and registers the discovery and token listeners, which
 * onDestroy removes; the session listener is attached only between onStart and onStop. Sign-in and
 * sign-out go through CDXBoxAuthActivity, whose result comes back through onActivityResult.
 * Discovered consoles build up in mDiscoveredConsoleList, which connectUsingHost searches by host.
 */
package com.dorralio.mynba2k20.xbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dorralio.mynba2k20.CDAndroidNativeCalls;
import com.microsoft.xbox.smartglass.ActiveTitleLocation;
import com.microsoft.xbox.smartglass.ActiveTitleState;
import com.microsoft.xbox.smartglass.AuthError;
import com.microsoft.xbox.smartglass.AuthInfo;
import com.microsoft.xbox.smartglass.ConnectionState;
import com.microsoft.xbox.smartglass.DiscoveryManager;
import com.microsoft.xbox.smartglass.DiscoveryManagerListener;
import com.microsoft.xbox.smartglass.EnvironmentManager;
import com.microsoft.xbox.smartglass.JsonMessage;
import com.microsoft.xbox.smartglass.Message;
import com.microsoft.xbox.smartglass.MessageTarget;
import com.microsoft.xbox.smartglass.MessageType;
import com.microsoft.xbox.smartglass.PrimaryDevice;
import com.microsoft.xbox.smartglass.ReconnectPolicy;
import com.microsoft.xbox.smartglass.SGPlatform;
import com.microsoft.xbox.smartglass.SGResult;
import com.microsoft.xbox.smartglass.SessionManager;
import com.microsoft.xbox.smartglass.SessionManagerListener;
import com.microsoft.xbox.smartglass.Token;
import com.microsoft.xbox.smartglass.TokenListener;
import com.microsoft.xbox.smartglass.TokenManager;
import com.microsoft.xbox.smartglass.TokenManagerListener;
import com.microsoft.xbox.smartglass.TokenResult;

import java.util.ArrayList;
import java.util.List;

public class CDXBoxCompGlue
{
    public static final boolean DEBUG              = false;

    public static final String TAG;

    /**
     * The native library is loaded when the class is first initialized, before any instance
     * exists. TAG is assigned in the same block because a static final field without an
     * initializer must be set in a static initializer.
     */
    static
    {
        System.loadLibrary("gnustl_shared");

        TAG = CDXBoxCompGlue.class.getSimpleName();
    }


    public Activity       mActivity;
    public SessionManager mSessionManager;
    public DiscoveryManager mDiscoveryManager;
    public TokenManager mTokenManager;
    public EnvironmentManager mEnvironmentManager;
    /**
     * Keyed by host: a console reported again replaces its stored device rather than adding a
     * second entry.
     */
    public List<PrimaryDeviceWrapper> mDiscoveredConsoleList = new ArrayList<PrimaryDeviceWrapper>();

    /**
     * Holds the handle of the most recent getToken request, and each newer call overwrites it.
     */
    public TokenResult mTokenResult;

    public ArrayList<String> mTitleIdList = null;

    // This listener responds to gameMessages from the Console
    public final SessionManagerListener mSessionListener = new SessionListener();
    public final DiscoveryManagerListener mDiscoveryListener = new DiscoveryListener();
    public final MyTokenManageListener mTokenListener = new MyTokenManageListener();

    // ===========================================================================
    public CDXBoxCompGlue()
    {
        mTitleIdList = new ArrayList<String>();
    }
    // ===========================================================================
    public void onCreate(Activity activity, Bundle savedInstanceState,

                         long nativeWindow, String sandboxId, String clientId, String policy)
    {
        mActivity = activity;

        // nativeWindow arrives as a long and is passed on as an int. The SDK managers are fetched
        // only after CDXBoxContext is set up.
        CDXBoxContext.initialize(activity, (int) nativeWindow, policy, clientId, sandboxId);

        mSessionManager = SGPlatform.getSessionManager();
        
        mDiscoveryManager = SGPlatform.getDiscoveryManager();
        mTokenManager = SGPlatform.getTokenManager();
        mEnvironmentManager = SGPlatform.getEnvironmentManager();

        /*
         * Set the SandboxId for the session and register for discovery
         * and token event callbacks.
         */
        mTokenManager.setSandboxId(CDXBoxContext.mSandboxId);
        // The sandbox id is read back from CDXBoxContext after initialize, so the token manager
        // uses the same value the auth activity sets on its view.
        mDiscoveryManager.addListener(mDiscoveryListener);
        mTokenManager.addListener(mTokenListener);
    }

    // =============================================================================
    public void onStart()
    {
        // Session events such as incoming messages and connection changes reach native code only
        // while the host activity is started.
        mSessionManager.addListener(mSessionListener);
    }

    // =============================================================================
    public void onStop()
    {
        mSessionManager.removeListener(mSessionListener);
    }

    // =============================================================================
    public void onDestroy()
    {
        mDiscoveryManager.removeListener(mDiscoveryListener);

        mTokenManager.removeListener(mTokenListener);

        // Teardown runs in the reverse order of onCreate, with the listeners removed first and the
        // context last.
        CDXBoxContext.uninitialize();
    }

    // =============================================================================
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Must match the request code used by signIn and signOut. A null Intent, as when the
            // auth activity ends without a result, is passed on as a null bundle.
            case 28928:
            {
                Bundle bundle = (data != null) ? data.getBundleExtra("xboxBundle") : null;
                CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE, bundle);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Answers synchronously but still replies through deliverBundle. With no auth info, only
     * action and success=false are sent.
     */
    public void getAuthInfo()
    {
        Bundle bundle = new Bundle();

        bundle.putInt("action", CDXBoxContext.ACTION_ON_AUTH_INFO_RECEIVED);

        boolean success = false;

        AuthInfo authInfo = mTokenManager.getAuthInfo();
        if (authInfo != null)
        {
            success = true;

            bundle.putString("authTicket", authInfo.authTicket);
            bundle.putString("clientId", authInfo.clientId);
            bundle.putString("policy", authInfo.policy);
            bundle.putString("refreshToken", authInfo.refreshToken);
            bundle.putString("sandboxId", authInfo.sandboxId);
        }

        bundle.putBoolean("success", success);

        CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE, bundle);
    }


    /**
     * The answer arrives later through the TokenListener. success comes from the SDK result alone,
     * so a successful result with a null token sends success=true with no token fields.
     */
    public void getToken(final String audienceUri, boolean forceRefresh)
    {
        mTokenResult = mTokenManager.getToken(audienceUri,
                forceRefresh,
                new TokenListener()
                {
                    @Override
                    public void onTokenReceived(SGResult result, Token token)
                    {
                        super.onTokenReceived(result, token);

                        Bundle bundle = new Bundle();

                        bundle.putInt("action", CDXBoxContext.ACTION_ON_TOKEN_RECEIVED);

                        boolean success = result.isSuccess();

                        if (success && (token != null))
                        {
                            bundle.putString("audienceUri", token.audienceUri);
                            bundle.putString("authorization", token.authorization);
                            bundle.putString("userHash", token.userHash);
                            bundle.putLong("xuid", token.xuid);
                        }

                        bundle.putBoolean("success", success);

                        CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE, bundle);
                    }
                });
    }



    public boolean signIn()
    {
        // Sign-in and sign-out share one request code, so onActivityResult cannot tell them apart;
        // the returned bundle carries the outcome. Returns true as soon as the activity is
        // requested.
        mActivity.startActivityForResult(CDXBoxContext.getSignInIntent(), 28928);
        return true;
    }

    public boolean signOut()
    {
        mActivity.startActivityForResult(CDXBoxContext.getSignOutIntent(), 28928);
        return true;
    }

    /**
     * Native code resets this list and then fills it one title id per call.
     */
    public void clearTitleIdList()
    {
        mTitleIdList.clear();

    }

    public void addToTitleIdList(String titleId)
    {
        mTitleIdList.add(titleId);
    }


    /**
     * The title is always launched in the Full location.
     */
    public void launchGame(int titleId, String productId)
    {
        ActiveTitleLocation location = ActiveTitleLocation.Full;

        mSessionManager.launch(titleId, productId, location);
    }


    /**
     * Results arrive through DiscoveryListener. Presence updates fill mDiscoveredConsoleList, and
     * completion reports the list to native code.
     */
    public void startDiscovery()
    {
        mDiscoveryManager.discover();
    }

    /**
     * Read from the SDK's current environment settings on each call.
     */
    public String getXLiveAudienceUri()
    {
        String uri = mEnvironmentManager.getSettings().xliveAudienceUri;

        return uri;
    }

    /**
     * Uses the first listed console whose host equals hostName, so a discovery must already have
     * reported that host. If none matches, it returns false without connecting.
     */
    public boolean connectUsingHost(String hostName)
    {
        boolean bFound = false;
        
        PrimaryDevice primaryDevice = null;

        for (PrimaryDeviceWrapper primaryDeviceWrapper : mDiscoveredConsoleList)
        {
            if (primaryDeviceWrapper.getPrimaryDevice().host.equals(hostName))
            {
                primaryDevice = primaryDeviceWrapper.getPrimaryDevice();
                break;
            }
        }

        if (primaryDevice != null)
        {
            // Connects at the client's own resolution and with the SDK's default reconnect policy.
            mSessionManager.connect(primaryDevice,
                    mSessionManager.getClientResolution(),
                    ReconnectPolicy.getDefault());

            bFound = true;
        }

        return bFound;
    }

    public void disconnect()
    {
    }

    /**
     * Channels, channel stops and sent messages all target CDXBoxContext.mTitleID, the same id
     * that SessionListener uses to filter incoming events.
     */
    public void startChannel(int channelId)
    {
        mSessionManager.startChannel(new MessageTarget(CDXBoxContext.mTitleID), channelId);
    }

    public void stopChannel()
    {
        mSessionManager.stopChannel(new MessageTarget(CDXBoxContext.mTitleID));
    }

    public void sendMessage(String message)
    {
        mSessionManager.sendTitleMessage(message, new MessageTarget(CDXBoxContext.mTitleID));
    }

    /*================================================================================
     * These following handlers receive general state and result events.
     */

    class SessionListener extends SessionManagerListener
    {
        @Override
        public void onMessageReceived(Message message)
        {
            // Only valid JSON messages addressed to this game's title id are forwarded, and the
            // cast below relies on the type check.
            if (message.target.isValid() &&
                message.target.isTitleId() &&
                message.target.titleId == CDXBoxContext.mTitleID &&
                message.type == MessageType.Json)
            {
                JsonMessage jsonMessage = (JsonMessage) message;
                
                Bundle bundle = new Bundle();

                bundle.putInt("action", CDXBoxContext.ACTION_ON_MESSAGE_RECEIVED);
                bundle.putString("text", jsonMessage.text);

                CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE, bundle);
            }
        }

        @Override
        public void onChannelEstablished(MessageTarget channel, SGResult result)
        {
            // Channel results for other titles are dropped, and the success flag carries the SDK
            // result.
            if (channel.isValid() &&
                channel.isTitleId() &&
                channel.titleId == CDXBoxContext.mTitleID)
            {
                Bundle bundle = new Bundle();

                bundle.putInt("action", CDXBoxContext.ACTION_ON_CHANNEL_ESTABLISHED);
                bundle.putBoolean("success", result.isSuccess());

                CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE, bundle);
            }
        }

        @Override
        public void onConnectionStateChanged(ConnectionState connectionState, SGResult errorCode)
        {
            Bundle bundle = new Bundle();

            bundle.putInt("action", CDXBoxContext.ACTION_ON_DEVICE_CONNECTION_CHANGED);

            // States map to codes for native code: Connecting 1, Connected 2, Error 3 (with the
            // error text), Disconnecting 4. Disconnected and any unknown state keep 0.
            int state = 0;

            switch (connectionState) {
                case Error:
                    Log.i(TAG, "Connection error. ErrorCode:" + errorCode.toString());

                    bundle.putString("error", errorCode.toString());

                    state = 3;
                    break;

                case Connecting:
                    state = 1;
                    Log.i(TAG, "Connecting...");
                    break;

                case Connected:
                    state = 2;
                    Log.i(TAG, "Connected");
                    break;

                case Disconnecting:
                    state = 4;
                    Log.i(TAG, "Disconnecting");
                    break;

                case Disconnected:
                    // nothing to do
                    Log.i(TAG, "Disconnected");
                    break;

                default:
                    Log.i(TAG, "Unknown state " + connectionState);
                    break;
            }

            bundle.putInt("state", state);
            // success is always true here; a failure shows up as state 3 together with the "error"
            // string.
            bundle.putBoolean("success", true);

            CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE, bundle);
        }

        @Override
        public void onTitleChanged(ActiveTitleState activeTitleState)
        {
            // Sent for every title change, with no title id filter, unlike messages and channels.
            Bundle bundle = new Bundle();

            bundle.putInt("action", CDXBoxContext.ACTION_ON_DEVICE_TITLE_CHANGED);
            bundle.putInt("titleId", activeTitleState.titleId);
            bundle.putString("productId", activeTitleState.productId);
            bundle.putBoolean("success", true);

            CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE, bundle);
        }
    }

    /**
     * Mutable holder, so a fresh presence report can replace the device inside an existing list
     * entry. toString gives "name host status".
     */
    class PrimaryDeviceWrapper
    {
        public PrimaryDevice _primaryDevice;

        public PrimaryDeviceWrapper(PrimaryDevice primaryDevice)
        {
            _primaryDevice = primaryDevice;
        }

        public PrimaryDevice getPrimaryDevice()
        {
            return _primaryDevice;
        }

        public void setPrimaryDevice(PrimaryDevice primaryDevice)
        {
            _primaryDevice = primaryDevice;
        }

        @Override
        public String toString()
        {
            return String.format("%s %s %s",
                    _primaryDevice.name,
                    _primaryDevice.host,
                    _primaryDevice.status.name());
        }
    }

    class DiscoveryListener extends DiscoveryManagerListener
    {
        @Override
        public void onPresenceUpdated(PrimaryDevice primaryDevice)
        {
            // Matches on host, so a console re-reported with a new status or name updates its
            // entry in place.
            boolean bShouldAddToList = true;

            for (PrimaryDeviceWrapper primaryDeviceWrapper : mDiscoveredConsoleList)
            {
                if (primaryDeviceWrapper.getPrimaryDevice().host.equals(primaryDevice.host))
                {
                    primaryDeviceWrapper.setPrimaryDevice(primaryDevice);
                    bShouldAddToList = false;
                    break;
                }
            }

            if (bShouldAddToList)
            {
                PrimaryDeviceWrapper primaryDeviceWrapper = new PrimaryDeviceWrapper(primaryDevice);
                mDiscoveredConsoleList.add(primaryDeviceWrapper);
            }
        }

        /**
         * Sends one ACTION_ON_DEVICE_DISCOVERED bundle per listed console, then a single
         * ACTION_ON_DEVICE_DISCOVERY_DONE bundle, which is sent even when the list is empty.
         */
        @Override
        public void onDiscoverCompleted()
        {
            for (PrimaryDeviceWrapper primaryDeviceWrapper : mDiscoveredConsoleList)
            {
                PrimaryDevice primaryDevice = primaryDeviceWrapper.getPrimaryDevice();

                Bundle bundle = new Bundle();

                bundle.putInt("action", CDXBoxContext.ACTION_ON_DEVICE_DISCOVERED);

                boolean success = false;

                // Device details are sent only when auth info exists; otherwise the bundle carries
                // just action and success=false.
                if (mTokenManager.getAuthInfo() != null)
                {
                    success = true;

                    bundle.putString("id", primaryDevice.id);
                    bundle.putString("name", primaryDevice.name);
                    bundle.putString("host", primaryDevice.host);
                    bundle.putString("service", primaryDevice.service);

                    // Status codes are Available 1 and Unavailable 2; DiscoveringAvailability
                    // keeps 3, and anything else gets 0.
                    int status = 3;

                    switch (primaryDevice.status)
                    {
                        case DiscoveringAvailability:
                            break;

                        case Available:
                            status = 1;
                            break;

                        case Unavailable:
                            status = 2;
                            break;

                        default:
                            status = 0;
                            break;
                    }

                    bundle.putInt("status", status);
                }

                bundle.putBoolean("success", success);

                CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE, bundle);

            }


            Bundle bundle = new Bundle();

            bundle.putInt("action", CDXBoxContext.ACTION_ON_DEVICE_DISCOVERY_DONE);
            bundle.putBoolean("success", true);

            CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE, bundle);
        }
    }

    /**
     * Registered in onCreate so the token manager has a listener. Auth ticket errors are received
     * but not acted on.
     */
    class MyTokenManageListener extends TokenManagerListener
    {

        @Override
        public void onAuthTicketError(AuthError errorCode)
        {
        }
    }

}
