/*
 * Application object holding the analytics trackers, one per TrackerName, each built from the
 * ga_trackingId string the first time it is asked for and reused afterwards.
 */
package com.app.liveweatherlite.application;

import android.app.Application;

import com.app.liveweatherlite.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class LiveWeatherApp extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	/** One tracker per name, created on first use. */
	public synchronized Tracker getTracker(TrackerName trackerName) {
		// The method is synchronized on the application, which stops two threads from each
		// creating a tracker for the same name.
		Tracker tracker = trackers.get(trackerName);
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
			trackers.put(trackerName, tracker);
		}
		return tracker;
	}
}
