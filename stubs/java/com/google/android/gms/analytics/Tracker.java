/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): it keeps the values set on it and
 * the hits sent, each hit carrying those values.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final Map<String, String> values = new HashMap<>();
	private final List<Map<String, String>> hits = new ArrayList<>();

	Tracker(String trackingId) {
		values.put("tid", trackingId);
	}

	public void set(String key, String value) {
		values.put(key, value);
	}

	public void setScreenName(String screenName) {
		values.put("cd", screenName);
	}

	/**
	 * The hit is only kept in memory, whereas the real Tracker queues it for sending to Google
	 * Analytics.
	 */
	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<>(values);
		sent.putAll(hit);
		hits.add(sent);
	}
}
