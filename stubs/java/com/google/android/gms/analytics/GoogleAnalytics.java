/*
 * Stand-in for Google Analytics (play-services-analytics-impl, which no registry here serves): only
 * the members the reader's Analytics calls. Hits stay on the Tracker; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private int localDispatchPeriod;
	private Activity startedActivity;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * Stored and never read here; in the real library it sets how often queued hits are sent.
	 */
	public void setLocalDispatchPeriod(int seconds) {
		localDispatchPeriod = seconds;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void reportActivityStart(Activity activity) {
		startedActivity = activity;
	}

	public void reportActivityStop(Activity activity) {
		if (startedActivity == activity) startedActivity = null;
	}

	/** Hits are kept on their Tracker, so there is nothing to dispatch. */
	public void dispatchLocalHits() {
	}
}
