package com.dorralio.stubs;

import android.app.Application;
import android.provider.Settings;

import org.robolectric.shadows.ShadowBuild;

/**
 * Stand-in for the phone (a device): the application that Robolectric starts before any activity,
 * in every test and in the start. It makes the phone a 64-bit Arm device, so that the game's
 * library check gives the same answer on x86 and Arm machines. Like every phone, it has an
 * ANDROID_ID.
 */
public class Phone extends Application {
	@Override
	public void onCreate() {
		ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "3f5a9c0e7b214d68");
		super.onCreate();
	}
}
