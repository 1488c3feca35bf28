package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Fabric Crashlytics (com.crashlytics.android, not served by the registry): keeps the
 * custom keys, the log lines and the user id that it is given, for the crash report that it would
 * send. Like the SDK, it drops them until Fabric.with() has started a Crashlytics kit.
 */
public class Crashlytics extends Kit {
	private static Crashlytics started;

	public final Map<String, String> keys = new LinkedHashMap<>();
	public final List<String> log = new ArrayList<>();
	public String userIdentifier;

	/** The kit that Fabric.with() started last, or null. */
	public static Crashlytics getInstance() {
		return started;
	}

	@Override
	protected void onStart() {
		started = this;
	}

	public static void setString(String key, String value) {
		if (started != null)
			started.keys.put(key, value);
	}

	public static void log(String msg) {
		if (started != null)
			started.log.add(msg);
	}

	public static void setUserIdentifier(String identifier) {
		if (started != null)
			started.userIdentifier = identifier;
	}
}
