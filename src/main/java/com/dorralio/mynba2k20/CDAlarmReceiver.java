/*
 * Turns an alarm broadcast into a status-bar notification. onReceive holds a partial wake lock
 * while it reads message, priority, channelID and id from the intent extras, builds a big-text
 * notification whose tap opens StaticLibLoader, and posts it under that id, so a later alarm with
 * the same id replaces it. Any Exception is logged rather than thrown, which lets the code reach
 * the wake lock release at the end.
 */
package com.dorralio.mynba2k20;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Broadcast Receiver for alarm manager
 */
public class CDAlarmReceiver extends BroadcastReceiver
{
	public static final String TAG = "CDAlarmReceiver";
	public static final boolean DEBUG = false;

	/**
	 * Lowercase priority names mapped to NotificationCompat priorities; onReceive lowercases the
	 * incoming value before the lookup.
	 */
	public static final Map<String, Integer> mPriority = createPriorityMap();

	/**
	 * Fetched lazily when the first notification is posted, then reused for later broadcasts
	 * handled by the same receiver instance.
	 */
	public NotificationManager mNotificationManager;

	public static Map<String, Integer> createPriorityMap ()
	{
		Map<String, Integer> result = new HashMap<String, Integer>();
		result.put("max", NotificationCompat.PRIORITY_MAX);
		result.put("high", NotificationCompat.PRIORITY_HIGH);
		result.put("default", NotificationCompat.PRIORITY_DEFAULT);
		result.put("low", NotificationCompat.PRIORITY_LOW);
		result.put("min", NotificationCompat.PRIORITY_MIN);
		return result;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		//Remember: It seems the time is limited in this method, so do minimum amount of work here

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		// Acquired without a timeout, so the release at the end of onReceive is the only thing
		// that frees it.
		wakeLock.acquire();

		try
		{
			// If the intent carries no extras this is null and the next line throws, which the
			// catch below logs.
			Bundle bundle = intent.getExtras();

			String message = bundle.getString("message");
			String priority = bundle.getString("priority");
			String channelID = bundle.getString("channelID");
			// A missing id reads as 0.
			int notificationID = bundle.getInt("id");

			if (message != null) {
				Intent notificationIntent = new Intent(context , StaticLibLoader.class);

				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				// Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse the same
				// PendingIntent.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(context);

				String contentTitle = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
				mBuilder.setContentTitle(contentTitle);
				mBuilder.setContentText(message);
				mBuilder.setAutoCancel(true);
				mBuilder.setLights(0xff0000, 300, 2000);
				mBuilder.setContentIntent(contentIntent);
				// The lookup ignores case: "Low" becomes "low" and gives PRIORITY_LOW, while a
				// null or unknown name falls back to PRIORITY_HIGH.
				mBuilder.setPriority((priority != null && mPriority.containsKey(priority.toLowerCase(Locale.ROOT))) ? mPriority.get(priority.toLowerCase(Locale.ROOT)):NotificationCompat.PRIORITY_HIGH);
				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.bigText(message);
				mBuilder.setStyle(bigTextStyle);
				mBuilder.setChannelId(channelID);

				//if on lollipop or above
				if(Build.VERSION.SDK_INT >= 21)
				{
					mBuilder.setSmallIcon(context.getResources().getIdentifier("ic_silhouette", "mipmap", context.getPackageName()));

					int notificationColorResID = context.getResources().getIdentifier("cd_notification_color", "color", context.getPackageName());
					// If the color resource is not found its ID is 0 and getColor throws, so this
					// broadcast ends without a notification.
					mBuilder.setColor(context.getResources().getColor(notificationColorResID));
				}
				else {
					mBuilder.setSmallIcon(context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName()));
				}

				if (mNotificationManager == null) {
					mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				}

				// notificationID allows you to update the notification later on.
				mNotificationManager.notify(notificationID, mBuilder.build());
			}
			else
				Log.e(TAG, "CDAlarmReceiver.onReceive() message is null!");
		}
		catch (Exception e)
		{
			Log.e(TAG, "CDAlarmReceiver.onReceive Exception: " + e.getMessage());
			e.printStackTrace();
		}
		
		//We need to make sure the wake lock is released
		wakeLock.release();
	}
}
