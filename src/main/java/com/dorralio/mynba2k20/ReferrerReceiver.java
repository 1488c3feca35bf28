/*
 * Forwards each install-referrer broadcast to the Adjust receiver first and then to the Mixpanel
 * receiver, creating a fresh instance of each for every broadcast.
 */
package com.dorralio.mynba2k20;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.mixpanel.android.mpmetrics.InstallReferrerReceiver;

public class ReferrerReceiver extends BroadcastReceiver
{
	@SuppressWarnings("unused")
	public static final boolean DEBUG = false;
	@SuppressWarnings("unused")
	public static final String TAG = ReferrerReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		new AdjustReferrerReceiver().onReceive(context, intent);
		
		new InstallReferrerReceiver().onReceive(context, intent);
	}
}
