package com.dorralio.mynba2k20;

import static org.junit.Assert.fail;

import android.os.Bundle;

import com.dorralio.stubs.NativeGame;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the glue tests share: waiting for background work, and reading what reached native. */
final class Glue {
	/** Runs the main looper until the condition holds, for up to 10 seconds. */
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out; native calls: " + NativeGame.calls());
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The values that deliverXxx (name) carried to native on this code, oldest first. */
	static List<Object> delivered(String name, int code) {
		List<Object> values = new ArrayList<>();
		for (NativeGame.Call call : NativeGame.calls(name))
			if (((Integer) call.args[0]) == code)
				values.add(call.args[1]);
		return values;
	}

	static List<Bundle> bundles(int code) {
		List<Bundle> bundles = new ArrayList<>();
		for (Object value : delivered("deliverBundle", code))
			bundles.add((Bundle) value);
		return bundles;
	}
}
