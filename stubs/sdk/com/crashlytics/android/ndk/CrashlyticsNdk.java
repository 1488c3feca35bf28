package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Fabric Crashlytics' NDK kit (com.crashlytics.android.ndk, not served by the
 * registry): it would catch native crashes; here a kit that Fabric.with() starts and that does
 * nothing more.
 */
public class CrashlyticsNdk extends Kit {
}
