package com.app.liveweatherlite.ads;

import android.content.Context;
import android.content.SharedPreferences;

/** Persisted counter of user actions: an interstitial is due every ACTIONS_PER_AD actions. */
public class UtilAds {

	public static final int ACTIONS_PER_AD = 10;

	private static final String COUNTER = "adsCounter";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("adsPreferences", Context.MODE_PRIVATE);
	}

	/** renew restarts the count (after an ad was shown). */
	public static void init(Context context, boolean renew) {
		if (renew) {
			getPrefs(context).edit().putInt(COUNTER, 0).apply();
		}
	}

	public static void incCounter(Context context) {
		SharedPreferences prefs = getPrefs(context);
		prefs.edit().putInt(COUNTER, prefs.getInt(COUNTER, 0) + 1).apply();
	}

	public static boolean mustBeDisplayed(Context context) {
		return getPrefs(context).getInt(COUNTER, 0) >= ACTIONS_PER_AD;
	}
}
