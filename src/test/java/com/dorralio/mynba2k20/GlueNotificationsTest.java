package com.dorralio.mynba2k20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Mail and share choosers, local notification alarms and their channels. */
@RunWith(RobolectricTestRunner.class)
public class GlueNotificationsTest {
	private StaticLibLoader game;

	@Before
	public void start() {
		// FileProvider keeps the folders it maps per authority, and each test has other folders.
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		game = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
	}

	private Intent chosen() {
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser;
	}

	/** The file that a content URI of the FileProvider names, read. */
	private static String read(Uri uri, File folder, String name) throws Exception {
		assertEquals(name, uri.getPathSegments().get(0));
		return new String(Files.readAllBytes(new File(folder, uri.getLastPathSegment()).toPath()), "UTF-8");
	}

	@Test
	public void mailAndSharesStartTheirChoosersWithContentUris() throws Exception {
		game.sendEmail("Crash report", "It stopped at tip-off.", "support@game.example", "frame 1201: lost");
		Intent chooser = chosen();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {"support@game.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It stopped at tip-off.", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", attachment.getScheme());
		assertEquals("com.dorralio.mynba2k20.provider", attachment.getAuthority());
		assertEquals("frame 1201: lost", read(attachment, game.getExternalFilesDir(null), "external_files"));

		game.shareText("I scored 48 tonight", "Share your game");
		chooser = chosen();
		assertEquals("Share your game", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals("text/plain", text.getType());
		assertEquals("I scored 48 tonight", text.getStringExtra(Intent.EXTRA_TEXT));

		File shot = new File(game.getFilesDir(), "screenshot.jpg");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			out.write("jpeg".getBytes("UTF-8"));
		}
		game.shareImage("Share your dunk", shot.getPath());
		chooser = chosen();
		assertEquals("Share your dunk", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent image = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpg", image.getType());
		Uri picture = image.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.dorralio.mynba2k20.fileprovider", picture.getAuthority());
		assertEquals("jpeg", read(picture, game.getFilesDir(), "files"));
	}

	@Test
	public void shareImageOutsideTheSharedFoldersSharesNothing() {
		game.shareImage("Share", "/proc/version");
		ShadowLooper.idleMainLooper();
		assertEquals(null, shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void alarmPostsANotificationInItsChannelThatOpensTheGame() {
		Bundle channels = new Bundle();
		channels.putString("ID0", "GAME_EVENTS");
		channels.putString("NAME0", "Game events");
		channels.putString("DESCRIPTION0", "Games that are about to start");
		channels.putString("ID1", "NEWS");
		channels.putString("NAME1", "News");
		game.initChannels(channels);
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel events = notifications.getNotificationChannel("GAME_EVENTS");
		assertEquals("Game events", events.getName().toString());
		assertEquals("Games that are about to start", events.getDescription());
		assertEquals(game.getColor(R.color.cd_notification_color), events.getLightColor());
		assertEquals("News", notifications.getNotificationChannel("NEWS").getName().toString());
		assertEquals(game.getString(R.string.PROGRESS_NOTIFICATIONS),
			notifications.getNotificationChannel("NOTIFICATION_CHANNEL_PROGRESS").getDescription());
		assertTrue(game.isNotificationChannelEnabled("GAME_EVENTS"));
		assertTrue(game.isNotificationChannelEnabled(""));
		assertFalse(game.isNotificationChannelEnabled("ABSENT"));

		long before = ShadowSystem.currentTimeMillis();
		assertTrue(game.localNotificationRegister("Tip-off in 5 minutes", "", "GAME_EVENTS", "Low", 0, 1, 2, 3, false));
		assertTrue(game.localNotificationRegister("Daily challenge", "", "NEWS", "max", 1, 0, 0, 0, true));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		assertEquals(2, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm soon = alarms.peekNextScheduledAlarm();
		long delay = ((1 * 60 + 2) * 60 + 3) * 1000L;
		assertTrue(soon.getTriggerAtMs() >= before + delay && soon.getTriggerAtMs() <= ShadowSystem.currentTimeMillis() + delay);
		assertEquals(AlarmManager.RTC_WAKEUP, soon.getType());
		ShadowAlarmManager.ScheduledAlarm daily = alarms.getScheduledAlarms().get(1);
		assertEquals(24 * 3600 * 1000L, daily.getIntervalMs());

		alarms.fireAlarm(soon);
		ShadowLooper.idleMainLooper();

		Notification posted = shadowOf(notifications).getNotification(1);
		assertEquals("GAME_EVENTS", posted.getChannelId());
		assertEquals(game.getString(R.string.app_name), posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Tip-off in 5 minutes", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(NotificationCompat.PRIORITY_LOW, posted.priority);
		assertEquals(game.getColor(R.color.cd_notification_color), posted.color);
		assertEquals(R.mipmap.ic_silhouette, posted.getSmallIcon().getResId());
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(StaticLibLoader.class.getName(), opens.getComponent().getClassName());
		assertTrue(shadowOf(posted.contentIntent).isActivityIntent());

		assertTrue(game.localNotificationRemoveAll());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(0, shadowOf(notifications).size());
		assertEquals("", game.getSharedPreferences("CD_ALARMS", Context.MODE_PRIVATE).getString("CD_ALARMS", null));
	}

	@Test
	public void alarmWithoutAPriorityIsPostedAtHighPriority() {
		assertTrue(game.localNotificationRegister("Tip-off in 5 minutes", "", "", null, 0, 0, 0, 1, false));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();

		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(NotificationCompat.PRIORITY_HIGH, shadowOf(notifications).getAllNotifications().get(0).priority);
	}

	@Test
	public void alarmIdsFollowTheLargestStoredOne() {
		game.localNotificationRegister("one", "", "GAME", "high", 0, 0, 1, 0, false);
		game.localNotificationRegister("two", "", "GAME", "high", 0, 0, 1, 0, false);
		assertEquals("1,2", game.getSharedPreferences("CD_ALARMS", Context.MODE_PRIVATE).getString("CD_ALARMS", null));
		game.getSharedPreferences("CD_ALARMS", Context.MODE_PRIVATE).edit().putString("CD_ALARMS", "a,3").commit();
		game.localNotificationRegister("three", "", "GAME", "high", 0, 0, 1, 0, false);
		assertEquals("a,3,b", game.getSharedPreferences("CD_ALARMS", Context.MODE_PRIVATE).getString("CD_ALARMS", null));
		List<Integer> ids = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			ids.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0));
		assertTrue(ids.toString(), ids.contains(11));
	}
}
