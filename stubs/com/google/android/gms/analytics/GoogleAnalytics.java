/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which Maven Central
 * does not serve. Only the members com.tellevel.ui.Analytics calls; hits go to the log, nowhere else.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private final Logger mLogger = new Logger();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleAnalytics();
		return sInstance;
	}

	public Logger getLogger() {
		return mLogger;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/** The XML configuration (res/xml/global_tracker.xml) is not read; the tracker has no id. */
	public Tracker newTracker(int configResId) {
		return new Tracker(null);
	}
}
