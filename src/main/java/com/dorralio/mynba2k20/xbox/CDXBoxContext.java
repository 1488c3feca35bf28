/*
 * Holds process-wide static state for one SmartGlass session. initialize stores the activity,
 * title and keys, then builds a ClientInformation and starts SGPlatform only until that succeeds.
 * suspend saves the title ids of the associated channels to the "xbox_channels" preferences and
 * disconnects; resume loads those ids back as channels, wipes the saved copy and reconnects.
 * closeConnection stops every channel and disconnects, and uninitialize adds platform shutdown.
 * initialize must run first, because the other methods read mActivity and mAssociatedChannels.
 */
package com.dorralio.mynba2k20.xbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.microsoft.xbox.smartglass.ClientInformation;
import com.microsoft.xbox.smartglass.ClientResolution;
import com.microsoft.xbox.smartglass.DeviceCapabilities;
import com.microsoft.xbox.smartglass.Environment;
import com.microsoft.xbox.smartglass.MessageTarget;
import com.microsoft.xbox.smartglass.ReconnectPolicy;
import com.microsoft.xbox.smartglass.SGPlatform;

import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONArray;

@SuppressLint("UseSparseArrays")
public class CDXBoxContext {
    public static final String TAG = "CDXBoxContext";
    
    public static String mAppKey;
    public static String mSignature;
    public static Activity mActivity;
    public static String mSandboxId;
    /**
     * Maps a title id to its MessageTarget; the keys are what suspend saves and resume restores.
     */
    public static HashMap<Integer, MessageTarget> mAssociatedChannels;
    /**
     * Rebuilt on every initialize call, holding only the Production entry, which maps to the
     * signature.
     */
    public static HashMap<Environment, String> mClientIds;

    public static boolean mIsInitialized = false;
    
    public static boolean mIsAuthenticated = false;
    public static ClientResolution ClientResolution;
	public static int mTitleID;

    public static final String ACTION_SIGN_IN = "com.dorralio.mynba2k20.xbox.SIGN_IN";
    public static final String ACTION_SIGN_OUT = "com.dorralio.mynba2k20.xbox.SIGN_OUT";
    public static final int REQUEST_CODE = 0x7100;
    
    public static final int RESULT_FAILED = 0x1;
    public static final int RESULT_CANCELED = 0x2;
    public static final int RESULT_NOT_AVAILABLE = 0x3;
    public static final int RESULT_NONE = 0x4;
    public static final int RESULT_SUCCESS = 0x5;
    public static final int RESULT_PENDING = 0x6;

    public static final boolean DEBUG = false;
    public static final int ACTION_ON_AUTHENTICATION_COMPLETE = 1;
    public static final int ACTION_ON_AUTH_INFO_RECEIVED = 2;
    public static final int ACTION_ON_TOKEN_RECEIVED = 3;
    public static final int ACTION_ON_DEVICE_DISCOVERED = 4;
    public static final int ACTION_ON_DEVICE_DISCOVERY_DONE = 5;
    public static final int ACTION_ON_DEVICE_CONNECTION_CHANGED = 6;
    public static final int ACTION_ON_DEVICE_TITLE_CHANGED = 7;
    public static final int ACTION_ON_MESSAGE_RECEIVED = 8;
    public static final int ACTION_ON_CHANNEL_ESTABLISHED = 9;

	public static void initialize(Activity activity, int titleId, String appKey, String signature, String sandboxId) {
		mActivity = activity;
        mTitleID = titleId;
        mAppKey = appKey;
        mSignature = signature;
        mSandboxId = sandboxId;
        // Replaced on every call, even when already initialized, while the platform setup below
        // runs only until it has succeeded once.
        mClientIds = new HashMap<Environment, String>();
        mClientIds.put(Environment.Production, signature);
    	
        if (!mIsInitialized) {
            mIsAuthenticated = false;
            // Recreated only on the uninitialized path, so a repeat call after success keeps the
            // existing channels.
            mAssociatedChannels = new HashMap<Integer, MessageTarget>();
            
            ClientInformation info = new ClientInformation();
            info.appKey = mAppKey;
            info.configuration = mSignature;
            // Declares every DeviceCapabilities value.
            info.capabilities = EnumSet.allOf(DeviceCapabilities.class);
            info.displayName = android.os.Build.MODEL;
            // The SDK level, for example 29, becomes the major version, and the minor version is
            // fixed at 0.
            info.osMajorVersion = android.os.Build.VERSION.SDK_INT;
            info.osMinorVersion = 0;
            info.version = 2;

            try {
                SGPlatform.initialize(info, activity);
            } catch (Exception e) {
                Log.e(TAG, String.format("Failed to start SGPlatform: %s",
                        e.getMessage()));
                return;
            }

            // This is set only when SGPlatform.initialize succeeded, so a later initialize call
            // retries platform setup after a failure.
            mIsInitialized = true;
        }

	}

    public static void resume()
    {
        // Mode 0 is Context.MODE_PRIVATE, the same file and mode that suspend writes.
        SharedPreferences prefs = mActivity.getSharedPreferences("xbox_channels", 0);
        String serialized = prefs.getString("titleIds", "");

        if (serialized != "")
        {
            try
            {
                JSONArray array = new JSONArray(serialized);

                for (int i = 0; i < array.length(); i++)
                {
                    // An element that is not an Integer throws here, and the catch below keeps any
                    // entries already added.
                    int titleId = (Integer) array.get(i);
                    // Replaces any existing target for the same title with a new MessageTarget.
                    mAssociatedChannels.put(titleId, new MessageTarget(titleId));
                }
            }
            catch (Exception ex)
            {
                // Unreadable saved channels are dropped.
            }

            // Clears every key in the file after reading, so a saved list is restored at most once
            // per suspend.
            prefs.edit().clear().commit();
        }

        // Reconnects whether or not any channels were restored.
        SGPlatform.getSessionManager().connect(ClientResolution, ReconnectPolicy.getDefault());
    }

    public static void suspend()
    {
        SharedPreferences prefs = mActivity.getSharedPreferences("xbox_channels", 0);

        // For example, channels for titles 100 and 200 serialize to "[100,200]", in HashMap key
        // order.
        JSONArray array = new JSONArray(mAssociatedChannels.keySet());
        // commit writes synchronously, so the ids are stored before the disconnect.
        prefs.edit().putString("titleIds", array.toString()).commit();

        // The channels stay in the map; only the session is disconnected.
        SGPlatform.getSessionManager().disconnect();
    }
    
    public static void clearChannels() {
        for (MessageTarget channel : mAssociatedChannels.values()) {
            try {
                // A failure on one channel is swallowed, so the remaining channels are still
                // stopped and the map is still cleared.
                SGPlatform.getSessionManager().stopChannel(channel);
            } catch (Exception e){}
        }
        mAssociatedChannels.clear();
	}
    
    public static void closeConnection() {
    	// Clear all the channels
        clearChannels();
        // Close down the session.
        SGPlatform.getSessionManager().disconnect();
    }
    
    public static void uninitialize() {
    	closeConnection();
        // Runs after closeConnection, so channels are stopped before the platform is torn down.
        SGPlatform.uninitialize();
        // Resetting the flag lets a later initialize rebuild the channels map and start the
        // platform again.
        mIsInitialized = false;
    }

    public static Intent getSignInIntent() {
        // Uses mActivity as the context, so initialize must have run first; the sign-out intent
        // below has the same requirement.
        Intent intent = new Intent(mActivity, CDXBoxAuthActivity.class);
        intent.setAction(ACTION_SIGN_IN);
        return intent; 
    }
    
    public static Intent getSignOutIntent() {
    	Intent intent = new Intent(mActivity, CDXBoxAuthActivity.class);
        intent.setAction(ACTION_SIGN_OUT);
        return intent; 
    }
}
