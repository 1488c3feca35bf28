package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Stand-in for ironSource's mediation SDK with its legacy listener API (com.ironsource.mediationsdk
 * 7.x and before; the served 8.x lacks RewardedVideoListener, InterstitialListener and their
 * setters): an ad service with no fill. After init() the rewarded-video load ends with no ad,
 * reported to the listener as unavailable, and a show fails for lack of an ad. No placement is
 * capped. Callbacks arrive on the main thread, as the SDK's do.
 */
public class IronSource {
	private static final Handler main = new Handler(Looper.getMainLooper());
	private static String appKey;
	private static String userId;
	private static RewardedVideoListener rewardedVideoListener;
	private static InterstitialListener interstitialListener;

	public static void init(Activity activity, String key) {
		appKey = key;
		main.post(new Runnable() {
			@Override
			public void run() {
				if (rewardedVideoListener != null)
					rewardedVideoListener.onRewardedVideoAvailabilityChanged(isRewardedVideoAvailable());
			}
		});
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void setRewardedVideoListener(RewardedVideoListener listener) {
		rewardedVideoListener = listener;
	}

	public static void setInterstitialListener(InterstitialListener listener) {
		interstitialListener = listener;
	}

	/** No fill: no ad is ever loaded. */
	public static boolean isRewardedVideoAvailable() {
		return false;
	}

	public static boolean isRewardedVideoPlacementCapped(String placementName) {
		return false;
	}

	public static void showRewardedVideo(String placementName) {
		final IronSourceError error = appKey == null ? new IronSourceError(508, "showRewardedVideo: init() was not called")
				: new IronSourceError(509, "showRewardedVideo: no ads to show");
		main.post(new Runnable() {
			@Override
			public void run() {
				if (rewardedVideoListener != null)
					rewardedVideoListener.onRewardedVideoAdShowFailed(error);
			}
		});
	}
}
