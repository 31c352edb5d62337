/*
 * Maps condition codes to drawable resources. The table is filled once in a static block when the
 * class loads. Each code comes in a d and an n form, and most n forms map to a moon drawable.
 */
package com.app.liveweatherlite.util;

import com.app.liveweatherlite.R;

import java.util.HashMap;

public class UtilIcons {
	
	public final static HashMap<String, Integer> MAP_ICONS = new HashMap<String, Integer>();
	
	static {
		MAP_ICONS.put("01d", R.drawable.sunny);
		MAP_ICONS.put("01n", R.drawable.moon);
		MAP_ICONS.put("02d", R.drawable.partly_cloudy);
		MAP_ICONS.put("02n", R.drawable.moon_partly_cloudy);
		MAP_ICONS.put("03d", R.drawable.mostly_cloudy);
		MAP_ICONS.put("03n", R.drawable.moon_cloudy);
		MAP_ICONS.put("04d", R.drawable.cloudy);
		MAP_ICONS.put("04n", R.drawable.moon_cloudy);
		MAP_ICONS.put("09d", R.drawable.storm);
		MAP_ICONS.put("09n", R.drawable.moon_rain);
		MAP_ICONS.put("10d", R.drawable.chance_of_rain);
		MAP_ICONS.put("10n", R.drawable.moon_rain);
		MAP_ICONS.put("11d", R.drawable.thunderstorm);
		MAP_ICONS.put("11n", R.drawable.moon_chance_of_storm);
		MAP_ICONS.put("13d", R.drawable.snow);
		MAP_ICONS.put("13n", R.drawable.moon_snow);
		MAP_ICONS.put("50d", R.drawable.fog);
		MAP_ICONS.put("50n", R.drawable.fog);
	}
	
	public static int icon(String key) {
		// Any key missing from the map, including null, falls back to R.drawable.na. For example,
		// "01d" gives sunny, while "99x" gives na.
		int icon = R.drawable.na;
		Integer tmp = MAP_ICONS.get(key);
		if(tmp != null) {
			icon = tmp.intValue();
		}
		return icon;
	}
}
