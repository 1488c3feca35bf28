package com.dorralio.mynba2k20.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

/**
 * This is the glue layer to enable Fabric/Crashlytics.
 */
public class CDFirebaseCrashlyticsGlue {
	public final String TAG = CDFirebaseCrashlyticsGlue.class.getSimpleName();

	/**
	 * This is static and shared by all instances. InitializeCrashlytics reads it, so onCreate must
	 * run first.
	 */
	public static Activity mActivity;
	/**
	 * Until InitializeCrashlytics finishes, the key, log and user-id methods below silently do
	 * nothing.
	 */
	public static boolean IsCrashlyticsInitialized;

	public static final boolean DEBUG = false;

	public CDFirebaseCrashlyticsGlue() {
	}

	/**
	 * Stores the activity used to initialize Crashlytics.
	 */
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		mActivity = activity;
	}

	/**
	 * This method is used to initialize Fabric Crashlytics.
	 */
	public void InitializeCrashlytics() {
		Fabric.Builder fabricBuilder = new Fabric.Builder(mActivity);

		// Sets up Crashlytics and its NDK kit.
		fabricBuilder.kits(new Crashlytics(), new CrashlyticsNdk());

		Fabric.with(fabricBuilder.build());

		IsCrashlyticsInitialized = true;
	}


	public void AddCustomKey(final String key, final String value) {
		if (IsCrashlyticsInitialized) {
			Crashlytics.setString(key, value);
		}
	}

	public void AddToLogBuffer(final String text) {
		if (IsCrashlyticsInitialized) {
			Crashlytics.log(text);
		}
	}

	public void SetCrashlyticsUserIdentifier(final String userIdentifier) {
		if (IsCrashlyticsInitialized) {
			Crashlytics.setUserIdentifier(userIdentifier);
		}
	}
}
