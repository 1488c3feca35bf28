package com.dorralio.mynba2k20.ironsource;

import android.app.Activity;
import android.os.Bundle;

import com.dorralio.mynba2k20.CDAndroidNativeCalls;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the glue layer to enable the ironSource ad network in the game.
 */
public class IronSourceGlue {

	public static final String TAG = "IronSourceGlue";

	public static final boolean DEBUG = false;

	// Actions delivered with the ad result bundle.
	public static final int ANDROID_IRONSOURCE_REWARDED_AD_AVAILABILITY_CHANGE = 1;
	public static final int ANDROID_IRONSOURCE_PLACEMENT_AVAILABLE = 2;
	public static final int ANDROID_IRONSOURCE_ACTION_STARTED = 3;
	public static final int ANDROID_IRONSOURCE_ACTION_FINISHED = 4;
	public static final int ANDROID_IRONSOURCE_ACTION_REWARD = 5;
	public static final int ANDROID_IRONSOURCE_ACTION_FAILED = 6;

	public Activity mActivity;

	public boolean mConfigured = false;

	public String mCustomID;

	/**
	 * This stays null until onCreate runs. callConfigure adds to it, so onCreate must come before
	 * configuring.
	 */
	public List<String> mPlacementNames = null;


	/**
	 * Stores the activity and prepares the placement list.
	 */
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		mActivity = activity;

		mPlacementNames = new ArrayList<String>();
	}

	/**
	 * Suspends ironSource while the activity is paused.
	 */
	public void onPause() {
		// Pause and resume are forwarded only after callConfigure has finished.
		if (mConfigured) {
			IronSource.onPause(mActivity);
		}
	}

	/**
	 * Resumes ironSource when the activity is resumed.
	 */
	public void onResume() {
		if (mConfigured) {
			IronSource.onResume(mActivity);
		}
	}

	/**
	 * Sets the user id passed to ironSource when configuring.
	 */
	public void setCustomID(String adCustomID) {
		// This is read only inside callConfigure, so it must be set before that call to reach
		// ironSource.
		mCustomID = adCustomID;
	}

	/**
	 * getting the availability of each placement
	 */
	public void getPlacementAvailable(final String placementName) {
		Bundle bundle = new Bundle();
		bundle.putInt("action", ANDROID_IRONSOURCE_PLACEMENT_AVAILABLE);
		// "available" means the placement is not capped. It does not report whether a video is
		// loaded.
		bundle.putBoolean("available", !IronSource.isRewardedVideoPlacementCapped(placementName));
		bundle.putString("placement", placementName);
		// Every ad event goes to the same native receiver, and the "action" key tells the events
		// apart.
		CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_IRONSOURCE, bundle);
	}

	public void callConfigure(String appKey, String[] placements) {
		// Names are appended, not replaced. Calling callConfigure twice lists each placement
		// twice, so its availability is reported twice.
		for (String placement : placements) {
			mPlacementNames.add(placement);
		}

		// The user id is set before init so that it applies from the first request.
		IronSource.setUserId(mCustomID);
		// IS init reward & interstitial
		IronSource.init(mActivity, appKey);

		IronSource.setRewardedVideoListener(new RewardedVideoListener() {

			/**
			 * Invoked when the RewardedVideo ad view has opened.
			 * Your Activity will lose focus. Please avoid performing heavy
			 * tasks till the video ad will be closed.
			 */
			@Override
			public void onRewardedVideoAdOpened() {
				Bundle bundle = new Bundle();
				bundle.putInt("action", ANDROID_IRONSOURCE_ACTION_STARTED);
				CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_IRONSOURCE, bundle);
			}

			/*
			 * Invoked when the RewardedVideo ad view is about to be closed.
			 * Your activity will now regain its focus.
			 */
			@Override
			public void onRewardedVideoAdClosed() {
				Bundle bundle = new Bundle();
				bundle.putInt("action", ANDROID_IRONSOURCE_ACTION_FINISHED);
				CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_IRONSOURCE, bundle);
			}

			/**
			 * Invoked when there is a change in the ad availability status.
			 */
			@Override
			public void onRewardedVideoAvailabilityChanged(boolean available) {
				Bundle bundle = new Bundle();
				bundle.putInt("action", IronSourceGlue.ANDROID_IRONSOURCE_REWARDED_AD_AVAILABILITY_CHANGE);
				bundle.putBoolean("available", available);
				CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_IRONSOURCE, bundle);

				// The overall availability bundle is followed by one PLACEMENT_AVAILABLE bundle
				// per configured placement, in configuration order.
				for (String placementName : mPlacementNames) {
					getPlacementAvailable(placementName);
				}
			}

			/**
			 * Invoked when the user completed the video and is eligible for a reward.
			 */
			@Override
			public void onRewardedVideoAdRewarded(Placement placement) {
				Bundle bundle = new Bundle();
				bundle.putInt("action", IronSourceGlue.ANDROID_IRONSOURCE_ACTION_REWARD);
				// "success" is always true here. Show failures arrive separately as ACTION_FAILED.
				bundle.putBoolean("success", true);
				bundle.putString("placementName", placement.getPlacementName());
				bundle.putString("rewardName", placement.getRewardName());
				bundle.putInt("amount", placement.getRewardAmount());
				CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_IRONSOURCE, bundle);
			}

			/**
			 * Invoked when RewardedVideo call to show a rewarded video has failed
			 * IronSourceError contains the reason for the failure.
			 */
			@Override
			public void onRewardedVideoAdShowFailed(IronSourceError error) {
				Bundle bundle = new Bundle();
				bundle.putInt("action", IronSourceGlue.ANDROID_IRONSOURCE_ACTION_FAILED);
				// Only the action is delivered. The error details are not passed to the game.
				CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_IRONSOURCE, bundle);
			}

			/*
			 * Invoked when the video ad is clicked.
			 */
			@Override
			public void onRewardedVideoAdClicked(Placement placement) {}

			/*
			 * Invoked when the video ad starts playing.
			 */
			@Override
			public void onRewardedVideoAdStarted() {}

			/*
			 * Invoked when the video ad finishes playing.
			 */
			@Override
			public void onRewardedVideoAdEnded() {}

		});

		// Every interstitial callback is empty, so no interstitial event reaches the game.
		IronSource.setInterstitialListener(new InterstitialListener() {
			/**
			 * Invoked when Interstitial Ad is ready to be shown after load function was called.
			 */
			@Override
			public void onInterstitialAdReady() {}

			/**
			 * Invoked when there is no Interstitial Ad available after calling load function.
			 */
			@Override
			public void onInterstitialAdLoadFailed(IronSourceError error) {}

			/**
			 * Invoked when the Interstitial Ad Unit is opened
			 */
			@Override
			public void onInterstitialAdOpened() {}

			/*
			 * Invoked when the Interstitial Ad was shown successfully.
			 */
			@Override
			public void onInterstitialAdShowSucceeded() {}

			/**
			 * Invoked when Interstitial ad failed to show.
			 * @param error - An object which represents the reason of showInterstitial failure.
			 */
			@Override
			public void onInterstitialAdShowFailed(IronSourceError error) {}

			/*
			 * Invoked when end user clicked on the interstitial ad
			 */
			@Override
			public void onInterstitialAdClicked() {}

			/**
			 * Invoked when the interstitial ad closed and the user goes back to the application screen.
			 */
			@Override
			public void onInterstitialAdClosed() {}
		});

		IntegrationHelper.validateIntegration(mActivity);

		// This is set last, so isConfigured, onPause, onResume and getAdStatus treat the SDK as
		// ready only once init and both listeners are in place.
		mConfigured = true;
	}

	/**
	 * This method is to return whether callConfigure has completed.
	 */
	public boolean isConfigured() {
		return mConfigured;
	}

	public int showAd(String zone) {
		IronSource.showRewardedVideo(zone);
		// This always returns 1, whatever happens. The actual outcome arrives later through the
		// rewarded video listener bundles.
		return 1;
	}

	/**
	 * Returns the status of the rewarded video ad: "unknown" before configuration,
	 * "active" when a video is available, otherwise "loading".
	 */
	public String getAdStatus(String zone) {

		if (!isConfigured()) return "unknown";

		if (IronSource.isRewardedVideoAvailable()) {
			return "active";
		} else {
			return "loading";
		}
	}
}
