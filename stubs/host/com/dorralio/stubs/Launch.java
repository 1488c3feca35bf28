package com.dorralio.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches an activity (-Dactivity, StaticLibLoader by default) on the Robolectric
 * phone, prints what reaches the native stand-in and the view tree, and saves a PNG of the screen
 * to -Dscreenshot. -Daction and -Dextras (key=value pairs joined by ';', as strings) go into the
 * launching intent, for an activity that a job opens with them. Robolectric builds its sandbox only under its JUnit runner, so main() hands
 * this class to JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launch.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Class<? extends Activity> type = Class.forName(System.getProperty("activity")).asSubclass(Activity.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		String action = System.getProperty("action", "");
		if (!action.isEmpty())
			intent.setAction(action);
		for (String extra : System.getProperty("extras", "").split(";")) {
			int equals = extra.indexOf('=');
			if (equals > 0)
				intent.putExtra(extra.substring(0, equals), extra.substring(equals + 1));
		}
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("started " + type.getName() + " (" + activity.getTitle() + ")");
		View root = activity.getWindow().getDecorView();
		print(root, "");

		String screenshot = System.getProperty("screenshot", "");
		if (!screenshot.isEmpty()) {
			int width = root.getWidth() > 0 ? root.getWidth() : 320;
			int height = root.getHeight() > 0 ? root.getHeight() : 470;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream(screenshot)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot " + width + "x" + height + " -> " + screenshot);
		}
	}

	private static void print(View view, String indent) {
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			String name;
			try {
				name = view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException unnamed) {
				name = String.valueOf(view.getId());
			}
			line.append(" #").append(name);
		}
		if (view instanceof TextView)
			line.append(" \"").append(((TextView) view).getText()).append('"');
		System.out.println(line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
