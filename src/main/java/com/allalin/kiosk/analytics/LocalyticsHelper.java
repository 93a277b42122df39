/*
 * Thin wrappers that forward screen and event tags to Localytics and do nothing when no Localytics
 * key is configured. Each event carries the given identifier as its single "identifier" attribute.
 */
package com.allalin.kiosk.analytics;

import com.localytics.android.Localytics;
import com.allalin.singleissuelibrary.extra.PlistProperties;

import java.util.HashMap;
import java.util.Map;

public class LocalyticsHelper {

	public static void tagScreen(String identifier) {
		if (PlistProperties.getLocalyticsKey().isEmpty()) return; // Localytics not configured
		Localytics.tagScreen(identifier);
	}

	public static void tagEvent(String eventName, String identifier) {
		if (PlistProperties.getLocalyticsKey().isEmpty()) return; // Localytics not configured
		Map<String, String> attributes = new HashMap<>();
		attributes.put("identifier", identifier);
		Localytics.tagEvent(eventName, attributes);
	}
}
