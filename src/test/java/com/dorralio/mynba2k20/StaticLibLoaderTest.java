package com.dorralio.mynba2k20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorralio.stubs.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StaticLibLoaderTest {
	@Test
	public void startHandsTheLifecycleToTheGame() {
		StaticLibLoader activity = Robolectric.buildActivity(StaticLibLoader.class).setup().get();

		assertTrue(LifeCycleEvents.isSharedLibraryLoaded());
		assertSame(activity, LifeCycleEvents.getGameInstance());
		assertSame(activity, NativeGame.calls("onCreate").get(0).args[0]);
		List<String> names = new ArrayList<>();
		for (NativeGame.Call call : NativeGame.calls())
			names.add(call.name);
		assertEquals(List.of("onCreate", "onStart", "onResume"), names);
		assertTrue(activity.getCurrentView().getParent() instanceof android.view.ViewGroup);
	}
}
