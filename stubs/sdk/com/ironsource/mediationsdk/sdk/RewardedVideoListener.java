package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;

/**
 * Stand-in for ironSource's legacy rewarded-video listener (mediation SDK 7.x and before; the
 * served 8.x lacks it).
 */
public interface RewardedVideoListener {
	void onRewardedVideoAdOpened();

	void onRewardedVideoAdClosed();

	void onRewardedVideoAvailabilityChanged(boolean available);

	void onRewardedVideoAdRewarded(Placement placement);

	void onRewardedVideoAdShowFailed(IronSourceError error);

	void onRewardedVideoAdClicked(Placement placement);

	void onRewardedVideoAdStarted();

	void onRewardedVideoAdEnded();
}
