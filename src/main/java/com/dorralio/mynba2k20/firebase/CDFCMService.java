/*
 * Receives Firebase Cloud Messaging callbacks. Each new registration token is forwarded to the
 * native game library, and data messages carrying an "mp_message" body become a tappable system
 * notification that reopens StaticLibLoader with the campaign extras. onMessageReceived reads the
 * payload into locals and sets the shared dataMessage flag, then createNotification builds and
 * posts the notification. The notification manager is fetched on first post and kept for later
 * posts.
 */
package com.dorralio.mynba2k20.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dorralio.mynba2k20.CDAndroidJavaUtils;
import com.dorralio.mynba2k20.CDAndroidNativeCalls;
import com.dorralio.mynba2k20.LifeCycleEvents;
import com.dorralio.mynba2k20.StaticLibLoader;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Handle/deliver push notification to the game.
 */
public class CDFCMService extends FirebaseMessagingService {

	public static final String TAG = CDAndroidJavaUtils.class.getSimpleName();
	public static final boolean DEBUG = false;

	/**
	 * Maps the lower-case priority names sent in payloads to NotificationCompat priority
	 * constants; it is filled once, when the class loads.
	 */
	public static final Map<String, Integer> mPriority = createPriorityMap();

	/**
	 * Creates priority map for Android Notification priority properties.
	 */
	public static Map<String, Integer> createPriorityMap() {
		Map<String, Integer> priorityMap = new HashMap<String, Integer>();
		priorityMap.put("max", NotificationCompat.PRIORITY_MAX);
		priorityMap.put("high", NotificationCompat.PRIORITY_HIGH);
		priorityMap.put("default", NotificationCompat.PRIORITY_DEFAULT);
		priorityMap.put("low", NotificationCompat.PRIORITY_LOW);
		priorityMap.put("min", NotificationCompat.PRIORITY_MIN);
		return priorityMap;
	}

	/**
	 * Serves as both the PendingIntent request code and the notification id, then is incremented,
	 * so later notifications don't overwrite earlier ones; it starts at 0 for each service
	 * instance.
	 */
	public int notificationIdCounter = 0;
	/**
	 * Set only when the data payload has an mp_message; it gates posting and is cleared after a
	 * notification is posted.
	 */
	public boolean dataMessage = false;
	public NotificationManager mNotificationManager;

	@Override
	public void onNewToken(String token) {
		// The token is dropped if the native library isn't loaded yet, and null or empty tokens
		// are ignored.
		if (LifeCycleEvents.isSharedLibraryLoaded()) {
			if (token != null && !token.isEmpty()) {
				try {
					// UnsatisfiedLinkError is an Error rather than an Exception, so it needs its
					// own catch below.
					CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FCM_REGISTERED, token);
				} catch (UnsatisfiedLinkError e) {
					Log.e(TAG, "UnsatisfiedLinkError while attempting to pass Firebase push token to the game.");
				} catch (Exception e) {
					Log.e(TAG, "Exception while attempting to pass Firebase push token to the game.");
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		String body = null;
		// These defaults apply when the payload omits mp_priority or mp_channel_id.
		String priority = "high";
		String channel_id = "PUSH_CHANNEL_MISC"; // Default.
		String campaignId = null;
		String messageId = null;
		// Kept empty rather than null, so createNotification adds no deep-link extra unless
		// deep_linking was sent.
		String intentUrl = "";

		// Check if message contains a data payload.
		if (message.getData() != null) {
			// Check if there is an intent-URL.
			if (message.getData().containsKey("deep_linking")) {
				intentUrl = message.getData().get("deep_linking");
			}

			// Check if there is a message in the message data.
			if (message.getData().containsKey("mp_message")) {
				body = message.getData().get("mp_message");
			}

			// When the message is present, check for other optional message data.
			if (message.getData().containsKey("mp_message")) {
				// Check for push notification priority.
				if (message.getData().containsKey("mp_priority")) {
					priority = message.getData().get("mp_priority");
				}

				// Check for push notification channel id.
				if (message.getData().containsKey("mp_channel_id")) {
					channel_id = message.getData().get("mp_channel_id");
				}

				dataMessage = true;
			}

			// Check for push notification campaign.
			if (message.getData().containsKey("mp_campaign_id")) {
				campaignId = message.getData().get("mp_campaign_id");
			}

			// Check for push notification message id.
			if (message.getData().containsKey("mp_message_id")) {
				messageId = message.getData().get("mp_message_id");
			}
		}

		// Check if message contains a notification payload.
		else if (message.getNotification() != null) {
			body = message.getNotification().getBody();
			priority = "high";
			channel_id = "PUSH_CHANNEL_MISC";

			dataMessage = false;
		}

		// Trigger new device notification.
		if (body != null && !body.isEmpty() && dataMessage) {
			createNotification(body, priority, intentUrl, campaignId, messageId, channel_id);
			dataMessage = false;
		}
	}

	/**
	 * This method is to deliver a notification with custom payload and priority.
	 */
	private void createNotification(String body, String priority, String campaign_url, String campaignId, String messageId, String channelId) {

		Intent intent = new Intent(this, StaticLibLoader.class);
		// If StaticLibLoader is already in the task, the activities above it are cleared instead
		// of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// To add custom key/data.
		if (campaign_url != null && !campaign_url.isEmpty()) {
			intent.putExtra("general_deep_linking", campaign_url);
		}

		// To add custom key/data.
		if (campaignId != null && !campaignId.isEmpty()) {
			intent.putExtra("mp_campaign_id", campaignId);
		}

		// To add custom key/data.
		if (messageId != null && !messageId.isEmpty()) {
			intent.putExtra("mp_message_id", messageId);
		}

		// To add custom key/data.
		if (channelId != null && !channelId.isEmpty()) {
			intent.putExtra("mp_channel_id", channelId);
		}

		// The request code differs for each notification, so their extras stay separate.
		// FLAG_UPDATE_CURRENT refreshes the extras of a matching intent, and FLAG_ONE_SHOT lets
		// the intent fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationIdCounter, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplication());

		// The title is looked up by name at runtime, so the package must define an "app_name"
		// string.
		int nameResourceId = getApplication().getResources().getIdentifier("app_name", "string",
				getApplicationContext().getPackageName());
		notificationBuilder.setContentTitle(getApplication().getString(nameResourceId));

		notificationBuilder.setContentText(body);
		notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
		// The light is on for 300 ms and off for 2000 ms.
		notificationBuilder.setLights(0xFF0000, 300, 2000);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setSound(defaultSoundUri);
		notificationBuilder.setContentIntent(pendingIntent);

		// Handle long text.
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(body);
		notificationBuilder.setStyle(bigTextStyle);

		// Set notification priority.
		notificationBuilder.setPriority(mPriority.containsKey(priority.toLowerCase(Locale.ROOT)) ? mPriority.get(priority.toLowerCase(Locale.ROOT)) : NotificationCompat.PRIORITY_HIGH);
		notificationBuilder.setChannelId(channelId);

		// API 21 and above use the silhouette icon with a tint color; older versions use the
		// launcher icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int smallIcon = getApplication().getResources().getIdentifier("ic_silhouette", "mipmap",
					getApplicationContext().getPackageName());
			notificationBuilder.setSmallIcon(smallIcon);

			// Set the button color.
			int color = getApplication().getResources().getIdentifier("cd_notification_color", "color",
					getApplicationContext().getPackageName());
			notificationBuilder.setColor(getApplication().getResources().getColor(color));
		} else {
			int largeIcon = getApplication().getResources().getIdentifier("ic_launcher", "mipmap",
					getApplicationContext().getPackageName());
			notificationBuilder.setSmallIcon(largeIcon);
		}

		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// The post-increment uses the current value as the id, and the next call gets one
			// more. Versions below Jelly Bean use the older getNotification() instead of build().
			mNotificationManager.notify(notificationIdCounter++, notificationBuilder.build());
		} else {
			mNotificationManager.notify(notificationIdCounter++, notificationBuilder.getNotification());
		}
	}
}
