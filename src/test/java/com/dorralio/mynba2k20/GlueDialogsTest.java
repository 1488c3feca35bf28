package com.dorralio.mynba2k20;

import static com.dorralio.mynba2k20.Glue.delivered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Message boxes, the progress dialog, app control and the soft keyboard, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class GlueDialogsTest {
	private StaticLibLoader game;

	@Before
	public void start() {
		game = Robolectric.buildActivity(StaticLibLoader.class).setup().get();
	}

	private static AlertDialog shown() {
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void alertButtonsAndCancelAreDelivered() {
		game.displayAlert("Save the season?", "Save", "Discard", "Back", "Season");
		AlertDialog dialog = shown();
		assertEquals("Season", shadowOf(dialog).getTitle().toString());
		assertEquals("Save the season?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		game.displayAlert("Save the season?", "Save", "Discard", "Back", "Season");
		shown().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		game.displayAlert("Save the season?", "Save", "Discard", "Back", "Season");
		shown().cancel();
		ShadowLooper.idleMainLooper();

		assertEquals(List.of(1L, 2L, 3L), delivered("deliverLong", 57));

		game.displayAlert("Roster saved", "OK", "", "", "");
		dialog = shown();
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void fatalErrorDeliversExitAfterItsButton() {
		game.displayFatalError("The game data is damaged.");
		AlertDialog dialog = shown();
		assertFalse(shadowOf(dialog).isCancelable());
		assertTrue(delivered("deliverBoolean", 26).isEmpty());
		assertEquals(game.getString(R.string.bad_install_close), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(List.of(true), delivered("deliverBoolean", 26));
	}

	@Test
	public void progressDialogShowsBumpsAndHides() throws InterruptedException {
		// The game calls from its own thread: a bump made before the dialog exists is kept for the next one.
		Thread gameThread = new Thread(() -> {
			game.showProgressDialog("Loading rosters", 10, true);
			game.bumpProgressDialog(2);
		});
		gameThread.start();
		gameThread.join();
		ShadowLooper.idleMainLooper();
		ProgressDialog dialog = game.mProgressDialog;
		assertTrue(dialog.isShowing());
		assertEquals(10, dialog.getMax());
		assertEquals(0, dialog.getProgress());

		game.bumpProgressDialog(3);
		game.setProgressDialogMessage("Loading arenas");
		assertEquals(5, dialog.getProgress());
		assertEquals("Loading arenas", shadowOf(dialog).getMessage().toString());

		game.hideProgressDialog();
		assertFalse(dialog.isShowing());
		assertNull(game.mProgressDialog);
	}

	@Test
	public void appControl() {
		game.allowDeviceToSleep(false);
		ShadowLooper.idleMainLooper();
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		game.allowDeviceToSleep(true);
		ShadowLooper.idleMainLooper();
		assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		game.goToAppSettings();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(game).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.dorralio.mynba2k20", settings.getDataString());

		game.triggerFinish();
		assertTrue(game.isFinishing());
	}

	@Test
	public void softKeyboardShowsAndHidesForTheGameView() {
		InputMethodManager keyboard = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
		game.getCurrentView().clearFocus();

		game.controlSoftKeyboard(true, 0, 1);
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		assertTrue(game.getCurrentView().isFocused());

		game.controlSoftKeyboard(false, 0, 0);
		ShadowLooper.idleMainLooper();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		assertEquals(List.of((long) InputMethodManager.RESULT_HIDDEN), delivered("deliverLong", 31));
	}
}
