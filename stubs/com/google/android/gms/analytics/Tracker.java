/* Stand-in for Google Analytics for Android's Tracker; see GoogleAnalytics. A hit is only logged. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String mTrackingId;
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.v("GoogleAnalytics", mTrackingId + " " + mScreenName + " " + hit);
	}
}
