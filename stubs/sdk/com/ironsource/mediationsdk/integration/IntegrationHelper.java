package com.ironsource.mediationsdk.integration;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for ironSource's integration check (com.ironsource.mediationsdk, legacy API not
 * served): there are no ad-network adapters to check, so it only logs that.
 */
public class IntegrationHelper {
	public static void validateIntegration(Context context) {
		Log.i("IntegrationHelper", "Verifying integration: no mediation adapters in this build");
	}
}
