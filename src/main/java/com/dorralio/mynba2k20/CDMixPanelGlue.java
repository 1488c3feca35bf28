/*
 * Forwards game analytics to Mixpanel. startSession, run later on the UI thread, gets the
 * instance, registers stored custom dimensions as super properties and sets sessionIntegrated;
 * most tracking calls do nothing until then. onCreate and onNewIntent mark an intent for onResume
 * to read campaign and message IDs from. trackEvent then sends a one-time campaign event once a
 * player ID is set. onStart and onStop time an app-open event across each foreground stretch,
 * using a "Session" super property as the marker that timing has begun.
 */
package com.dorralio.mynba2k20;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.SuperPropertyUpdate;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CDMixPanelGlue
{
    public static final boolean DEBUG = false;
    public static final String TAG = CDMixPanelGlue.class.getSimpleName();

    public MixpanelAPI mMixpanel = null;
    public String mMixpanelCampaignID = null;
    public String mMixpanelMessageID = null;
    /**
     * Ensures onResume parses intent extras once per new intent.
     */
    public boolean mNewIntentCalled = false;
    public boolean mPlayerIDSet = false;

    /**
     * Index to dimension name; a TreeMap makes startSession register dimensions in ascending index
     * order.
     */
    public TreeMap<Integer, String> customDimensionNames = null;
    /**
     * Keyed by dimension name rather than index, so indexes sharing a name share one value.
     */
    public HashMap<String, String> customDimensionValues = null;

    public Activity mActivity;
    public boolean sessionIntegrated = false;

    public void onCreate(Activity fActivity, Bundle fBundle) {
        mActivity = fActivity;

        if (mActivity.getIntent() != null)
        {
            mNewIntentCalled = true;
        }
    }

    /**
     * The "Session" super property marks timing as already started; onStop removes it, so the next
     * onStart begins a new timer. Nothing happens before startSession succeeds.
     */
    public void onStart(Activity fActivity)
    {
        // Start timing the app session once per session
        if (sessionIntegrated && !mMixpanel.getSuperProperties().has("Session"))
        {
            mMixpanel.timeEvent("$app_open");
            JSONObject sessionProperties = new JSONObject();
            try
            {
                sessionProperties.put("Session", true);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Unable to add super properties to JSONObject", e);
            }
            mMixpanel.registerSuperProperties(sessionProperties);
        }
    }

    public void onNewIntent(Activity fActivity, Intent intent) {
        mNewIntentCalled = true;
    }

    public void onResume() {
        Intent intent = mActivity.getIntent();
        if (intent != null && mNewIntentCalled)
        {
            if (intent.getExtras() != null)
            {
                if (intent.getExtras().containsKey("mp_campaign_id"))
                {
                    mMixpanelCampaignID = intent.getExtras().getString("mp_campaign_id");
                }

                if (intent.getExtras().containsKey("mp_message_id"))
                {
                    mMixpanelMessageID = intent.getExtras().getString("mp_message_id");
                }
            }

            // Cleared so the same extras are not parsed again until another onNewIntent.
            mNewIntentCalled = false;
        }
    }

    public void onPause() {
        if (sessionIntegrated)
        {
            mMixpanel.flush();
        }
    }

    public void onStop()
    {
        if (sessionIntegrated)
        {
            // Tracking after the timeEvent call in onStart lets Mixpanel attach the elapsed
            // foreground time.
            mMixpanel.track("$app_open");
            mMixpanel.unregisterSuperProperty("Session");
            mMixpanel.flush();
        }
    }

    /**
     * Stores the dimension; if the session is already live it is also pushed as a super property,
     * otherwise startSession registers it later. Example: addCustomDimension(2, "Tier", "Gold")
     * gives names {2: "Tier"} and values {"Tier": "Gold"}.
     */
    public void addCustomDimension(int fDimensionIndex, String fDimensionName, String fDimensionValue)
    {
        if (customDimensionNames == null)
        {
            customDimensionNames = new TreeMap<Integer, String>();
        }

        if (customDimensionValues == null)
        {
            customDimensionValues = new HashMap<String, String>();
        }

        customDimensionNames.put(fDimensionIndex, fDimensionName);
        customDimensionValues.put (fDimensionName, fDimensionValue);

        if (sessionIntegrated)
        {
            setCustomDimension(fDimensionIndex, fDimensionValue);
        }
    }

    /**
     * Only updates an index already registered by addCustomDimension; unknown indexes are ignored.
     * The local value always changes, but Mixpanel is updated only while the session is live.
     */
    public void setCustomDimension(int fDimensionIndex, final String fDimensionValue)
    {
        if (customDimensionValues != null)
        {
            final String lDimensionName = customDimensionNames.get(fDimensionIndex);
            if (lDimensionName != null)
            {
                customDimensionValues.put (lDimensionName, fDimensionValue);
                if (sessionIntegrated)
                {
                    mMixpanel.updateSuperProperties(new SuperPropertyUpdate()
                    {
                        @Override
                        public JSONObject update(JSONObject superProperties)
                        {
                            try
                            {
                                superProperties.put(lDimensionName, fDimensionValue);
                            }
                            catch (JSONException e)
                            {
                                Log.e(TAG, "Can't write " + lDimensionName + " super property", e);
                                e.printStackTrace();
                            }

                            return superProperties;
                        }
                    });
                }
            }
        }
    }

    /**
     * Work is posted to the UI thread, so sessionIntegrated turns true only after it runs; calls
     * before then are dropped. An exception leaves the session not integrated.
     */
    public void startSession(final String fMixPanelProjectToken)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                System.gc();
                System.runFinalization();
                System.gc();

                // Mixpanel setup runs while holding the game instance's monitor.
                synchronized (LifeCycleEvents.getGameInstance())
                {
                    try
                    {
                        mMixpanel = MixpanelAPI.getInstance(mActivity, fMixPanelProjectToken);

                        // Register custom dimensions as super properties
                        if (customDimensionNames != null)
                        {
                            JSONObject properties = new JSONObject();
                            for (String dimension : customDimensionNames.values())
                            {
                                String lDimensionValue = customDimensionValues.get(dimension);
                                // Dimensions without a stored value are left out.
                                if (lDimensionValue != null)
                                {
                                    properties.put(dimension, lDimensionValue);
                                }
                            }

                            mMixpanel.registerSuperProperties(properties);
                        }
                        sessionIntegrated = true;
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "getInstance() Exception: " + e.toString());
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Registers one pair (account name as key, user ID as value) and does not set
     * sessionIntegrated, so other calls still wait for startSession.
     */
    public void registerSuperProperties(final String fMixPanelProjectToken, final String fAccountName, final String fUserID)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                System.gc();
                System.runFinalization();
                System.gc();

                synchronized (LifeCycleEvents.getGameInstance())
                {
                    try
                    {
                        mMixpanel = MixpanelAPI.getInstance(mActivity, fMixPanelProjectToken);

                        // Register the given name/value pair as a super property
                        JSONObject properties = new JSONObject();
                        properties.put(fAccountName, fUserID);
                        mMixpanel.registerSuperProperties(properties);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "getInstance() Exception: " + e.toString());
                        e.printStackTrace();
                    }

                }
            }
        });
    }


    /**
     * Before tracking, sends a campaign event at most once, when a player ID is set and both IDs
     * from a push intent are present. Bundle values become strings via toString; a null bundle
     * tracks with null properties.
     */
    public void trackEvent(String eventName, Bundle fParametersBundle)
    {
        if (sessionIntegrated)
        {
            /*
             * if the app was opened from a Mixpanel push,
             * send campaign_received as an event
             */
            if (mPlayerIDSet == true && mMixpanelCampaignID != null
                    && mMixpanelMessageID != null)
            {
                JSONObject pushDimension = new JSONObject();
                try
                {
                    pushDimension.put("campaign_id", Integer.valueOf(mMixpanelCampaignID).intValue());
                    pushDimension.put("message_id", Integer.valueOf(mMixpanelMessageID).intValue());
                    pushDimension.put("message_type", "push");

                    mMixpanel.track("$campaign_received", pushDimension);

                    // reset mixpanelCampaignID and mixpanelMessageID
                    mMixpanelCampaignID = null;
                    mMixpanelMessageID = null;

                    // flush the event immediately
                    mMixpanel.flush();
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "Error setting push notification property ", e);
                    e.printStackTrace();
                }
            }


            JSONObject trackProperties = null;

            if (fParametersBundle != null)
            {
                trackProperties = new JSONObject();
                Set<String> bundleKeys = fParametersBundle.keySet();
                for (String key : bundleKeys)
                {
                    try
                    {
                        // Values are stored as text, e.g. an int 5 becomes "5".
                        trackProperties.put(key, (fParametersBundle.get(key)).toString());
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "Error setting property \"" + key + "\"",e);
                        e.printStackTrace();
                    }
                }
            }

            mMixpanel.track(eventName, trackProperties);
        }
    }


    public void timeEvent(String eventName)
    {
        if (sessionIntegrated)
        {
            mMixpanel.timeEvent(eventName);
        }
    }

    /**
     * Records the amount as a charge on the people profile; properties are always a JSON object,
     * empty when the bundle is null.
     */
    public void trackPurchase(double amount, Bundle fParametersBundle)
    {
        if (sessionIntegrated)
        {
            JSONObject chargeProperties = new JSONObject();
            if (fParametersBundle != null)
            {
                Set<String> bundleKeys = fParametersBundle.keySet();
                for (String key : bundleKeys)
                {
                    try
                    {
                        chargeProperties.put(key, fParametersBundle.get(key).toString());
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "Error setting property\"" + key + "\"", e);
                        e.printStackTrace();
                    }
                }
            }

            mMixpanel.getPeople().trackCharge(amount, chargeProperties);
        }
    }

    public void setPushNotificationID(String token)
    {
        if (sessionIntegrated)
        {
            mMixpanel.getPeople().setPushRegistrationId(token);
        }
    }

    /**
     * Sets both the event and people identity; mPlayerIDSet is what allows trackEvent to send the
     * campaign event.
     */
    public void setPlayerID(String fPlayerID)
    {
        if (sessionIntegrated)
        {
            mMixpanel.identify(fPlayerID);
            mMixpanel.getPeople().identify(fPlayerID);
            mPlayerIDSet = true;
        }
    }

    // string properties
    public void setProfileString(String key, String value)
    {
        if (sessionIntegrated)
        {
            mMixpanel.getPeople().set(key, value);
        }
    }

    // long/int properties
    public void setProfileValue(String key, long value)
    {
        if (sessionIntegrated)
        {
            mMixpanel.getPeople().set(key, value);
        }
    }


    public boolean isSessionIntegrated()
    {
        return sessionIntegrated;
    }

    public void callFlush()
    {
        if (sessionIntegrated)
        {
            mMixpanel.flush();
        }
    }
}
