package com.dorralio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone's activity manager (the Robolectric phone starts no activity by itself
 * and hands no result back): {@link #run} turns the main thread and its clock, starts each
 * activity that the app starts (a web page in the {@link Browser} stand-in), passes a result on
 * for an activity started with FLAG_ACTIVITY_FORWARD_RESULT, and hands each finished activity's
 * result to the activity that started it for that result.
 */
public final class Tasks {
	/** A started screen, the activity that gets its result and the request it answers. */
	private static final class Screen {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		final int requestCode;
		boolean forwarded;

		Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.requestCode = requestCode;
		}

		Activity activity() {
			return controller.get();
		}
	}

	private static final List<Screen> screens = new ArrayList<>();

	private Tasks() {
	}

	/** Forgets the screens of earlier runs. */
	public static void reset() {
		screens.clear();
	}

	/**
	 * Turns the main thread until done (at most 30 s); the first activity, which nothing here
	 * started, gets the results of what it starts.
	 */
	public static void run(Activity first, BooleanSupplier done) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app did not finish in 30 s");
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			boolean started = false;
			for (List<IntentForResult> batch; !(batch = started(app)).isEmpty(); started = true) {
				Screen source = screens.isEmpty() ? null : screens.get(screens.size() - 1);
				for (IntentForResult next : batch) {
					Intent intent = next.intent;
					Activity caller = source == null ? first : source.activity();
					int requestCode = next.requestCode;
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && source != null) {
						caller = source.caller;
						requestCode = source.requestCode;
						source.forwarded = true;
					}
					if (intent.getComponent() == null && Intent.ACTION_VIEW.equals(intent.getAction())
							&& intent.getData().getScheme().startsWith("http"))
						Browser.start(intent);
					else
						screens.add(new Screen(Browser.open(intent), caller, requestCode));
				}
			}
			for (Screen screen : new ArrayList<>(screens))
				if (screen.activity().isFinishing()) {
					screens.remove(screen);
					if (screen.requestCode >= 0 && !screen.forwarded)
						shadowOf(screen.caller).callOnActivityResult(screen.requestCode, shadowOf(screen.activity()).getResultCode(),
								shadowOf(screen.activity()).getResultIntent());
				}
			if (!started)
				Thread.sleep(5);
		}
	}

	/** The activities started since the last look, oldest first. */
	private static List<IntentForResult> started(Application app) {
		LinkedList<IntentForResult> batch = new LinkedList<>();
		for (IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null;) {
			shadowOf(app).getNextStartedActivity();
			batch.addFirst(next);
		}
		return batch;
	}
}
