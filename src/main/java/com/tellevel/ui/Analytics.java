/*
 * Builds analytics trackers on demand, one per TrackerName, and sends screen-view hits through
 * them. getInstance keeps one shared Analytics built from the first context it receives.
 * getTracker caches each tracker in mTrackers the first time it is asked for: APP_TRACKER is built
 * from PROPERTY_ID and every other name from the global_tracker XML resource, and each new tracker
 * has advertising-id collection turned on. sendScreenView gets or builds the tracker, sets the
 * screen name and sends one hit.
 */
package com.tellevel.ui;

import android.content.Context;

import com.tellevel.soulmoviepro.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Analytics {
	
	private static final String PROPERTY_ID = "UA-00000000-0";

	private Context mContext;
	
	public static int GENERAL_TRACKER = 0;
	
	private static Analytics mSelf = null;
	
	public enum TrackerName {
		APP_TRACKER, 
		GLOBAL_TRACKER, 
		ECOMMERCE_TRACKER, 
	}
	
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public Analytics(Context context) {
		
		this.mContext = context;
	}
	
	public static Analytics getInstance(Context context) {
		
		// Later calls return the first instance and ignore the context they pass.
		if(null == mSelf){
			mSelf = new Analytics(context);
		}
		return mSelf;
	}
	
	synchronized Tracker getTracker(TrackerName trackerId) {
		
		if (!mTrackers.containsKey(trackerId)) {
			Tracker t = null;
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
			analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(PROPERTY_ID);
			} else {
				t = analytics.newTracker(R.xml.global_tracker);
			}
			
			t.enableAdvertisingIdCollection(true);
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
	
	public void sendScreenView(TrackerName trackerName, String screenName) {
		Tracker t = getTracker(trackerName);
		t.setScreenName(screenName);
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
}
