package com.ironsource.mediationsdk.model;

/**
 * Stand-in for ironSource's placement (com.ironsource.mediationsdk, legacy API not served): a
 * placement's name and the reward that it gives.
 */
public class Placement {
	private final String placementName;
	private final String rewardName;
	private final int rewardAmount;

	public Placement(String placementName, String rewardName, int rewardAmount) {
		this.placementName = placementName;
		this.rewardName = rewardName;
		this.rewardAmount = rewardAmount;
	}

	public String getPlacementName() {
		return placementName;
	}

	public String getRewardName() {
		return rewardName;
	}

	public int getRewardAmount() {
		return rewardAmount;
	}
}
