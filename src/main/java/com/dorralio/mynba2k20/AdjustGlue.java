/*
 * Connects the app to the Adjust SDK. onCreate builds an AdjustConfig from the token, the
 * environment flag and an optional app secret, registers an attribution listener and starts the
 * SDK; onResume and onPause forward lifecycle calls, and event records tracking events. When
 * Adjust reports a new attribution, the listener copies its fields into a Bundle and hands it to
 * native code through CDAndroidNativeCalls.deliverBundle, tagged with
 * ANDROID_DELIVER_ADJUST_ATTRIBUTION.
 */
package com.dorralio.mynba2k20;

import android.app.Activity;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionChangedListener;

public class AdjustGlue
{
  public static final String TAG = "AdjustGlue";
  public static final boolean DEBUG = false;
  public Activity mActivity;
  
  public void onCreate(Activity p_activity, Bundle p_savedInstance, String appToken, boolean isSandbox, final long secret_id, final long info1, final long info2, final long info3, final long info4)
  {
    String environment;
    this.mActivity = p_activity;
    if (isSandbox) {
      environment = AdjustConfig.ENVIRONMENT_SANDBOX;
    } else {
      environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
    }
    AdjustConfig adjustConfig = new AdjustConfig(p_activity, appToken, environment);
    // A secret_id of zero means no app secret is set, and the four info values are then ignored.
    if (secret_id != 0L) {
      adjustConfig.setAppSecret(secret_id, info1, info2, info3, info4);
    }
    adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
      public void onAttributionChanged(AdjustAttribution attribution) {
        Bundle b = new Bundle();
        // Each attribution field is stored under its own fixed key; a null field is stored as a
        // null value under that key.
        b.putString("Adjust Adgroup", attribution.adgroup);
        b.putString("Adjust Creative", attribution.creative);
        b.putString("Adjust Campaign", attribution.campaign);
        b.putString("Adjust Network", attribution.network);
        b.putString("Adjust ClickLabel", attribution.clickLabel);
        b.putString("Adjust TrackerName", attribution.trackerName);
        b.putString("Adjust TrackerToken", attribution.trackerToken);
        CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_ADJUST_ATTRIBUTION, b);
      }
    });
    Adjust.onCreate(adjustConfig);
  }
  
  public void onResume() {
    Adjust.onResume();
  }
  
  public void onPause() {
    Adjust.onPause();
  }

  public void event(final String event_code, final double event_dollar_value, final String event_currency_code) {
    AdjustEvent adjustEvent = new AdjustEvent(event_code);
    // Revenue is attached only when the currency code is non-null and has at least one character;
    // otherwise the event is tracked without revenue and event_dollar_value is dropped.
    if (event_currency_code != null && event_currency_code.length() > 0) {
      adjustEvent.setRevenue(event_dollar_value, event_currency_code);
    }
    Adjust.trackEvent(adjustEvent);
  }
}
