package com.dorralio.mynba2k20.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.core.app.NotificationCompat;

import com.dorralio.mynba2k20.StaticLibLoader;
import com.dorralio.stubs.NativeGame;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CDFCMServiceTest {
	@Test
	public void tokenReachesTheGameAndADataMessageIsShown() {
		StaticLibLoader game = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
		List<ResolveInfo> services = game.getPackageManager().queryIntentServices(
				new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(game.getPackageName()), 0);
		assertEquals(CDFCMService.class.getName(), services.get(0).serviceInfo.name);
		CDFCMService service = Robolectric.buildService(CDFCMService.class).create().get();

		service.onNewToken("");
		service.onNewToken("fcm-token");
		assertEquals(1, NativeGame.calls("deliverString").size());
		assertEquals(67, NativeGame.calls("deliverString").get(0).args[0]);
		assertEquals("fcm-token", NativeGame.calls("deliverString").get(0).args[1]);

		service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
				.addData("campaign", "no message, no notification").build());
		service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
				.addData("mp_message", "Your team won").addData("mp_priority", "Low")
				.addData("deep_linking", "cd2k://match?id=3").addData("mp_campaign_id", "12")
				.addData("mp_message_id", "34").build());

		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		Notification notification = shown.get(0);
		assertEquals("Your team won", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(NotificationCompat.PRIORITY_LOW, notification.priority);
		assertEquals("PUSH_CHANNEL_MISC", notification.getChannelId());

		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(StaticLibLoader.class.getName(), opens.getComponent().getClassName());
		assertTrue((opens.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("cd2k://match?id=3", opens.getStringExtra("general_deep_linking"));
		assertEquals("12", opens.getStringExtra("mp_campaign_id"));
		assertEquals("34", opens.getStringExtra("mp_message_id"));
	}
}
