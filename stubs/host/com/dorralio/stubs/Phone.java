package com.dorralio.stubs;

import android.app.Application;

import org.robolectric.shadows.ShadowBuild;

/**
 * Stand-in for the phone (a device): the application that Robolectric starts before any activity,
 * in every test and in the start. It makes the phone a 64-bit Arm device, so that the game's
 * library check gives the same answer on x86 and Arm machines.
 */
public class Phone extends Application {
	@Override
	public void onCreate() {
		ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
		// Robolectric runs @Resetter only for its own shadows: the native stand-in starts empty here.
		NativeGame.reset();
		super.onCreate();
	}
}
