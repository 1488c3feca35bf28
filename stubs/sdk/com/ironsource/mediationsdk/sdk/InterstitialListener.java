package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * Stand-in for ironSource's legacy interstitial listener (mediation SDK 7.x and before; the served
 * 8.x lacks it).
 */
public interface InterstitialListener {
	void onInterstitialAdReady();

	void onInterstitialAdLoadFailed(IronSourceError error);

	void onInterstitialAdOpened();

	void onInterstitialAdShowSucceeded();

	void onInterstitialAdShowFailed(IronSourceError error);

	void onInterstitialAdClicked();

	void onInterstitialAdClosed();
}
