/*
 * Stand-in for the Localytics analytics SDK, which no registry here serves. It has only the members
 * the app calls, sends nothing anywhere, and keeps what was tagged in memory.
 */
package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Localytics {

	private static String appKey;
	private static boolean loggingEnabled;
	private static boolean pushDisabled = true;
	private static final List<String> screens = new ArrayList<>();
	private static final List<Map<String, String>> events = new ArrayList<>();

	/**
	 * The context goes unused in this stub, whereas Localytics needs it to start up.
	 */
	public static void integrate(Context context, String key) {
		appKey = key;
	}

	public static void setLoggingEnabled(boolean enabled) {
		loggingEnabled = enabled;
	}

	public static void setPushDisabled(boolean disabled) {
		pushDisabled = disabled;
	}

	/** Tags are kept only once integrate has given a key. */
	public static void tagScreen(String screen) {
		if (appKey != null) screens.add(screen);
	}

	public static void tagEvent(String eventName, Map<String, String> attributes) {
		if (appKey == null) return;
		Map<String, String> event = new HashMap<>(attributes);
		event.put("event", eventName);
		events.add(event);
	}
}
