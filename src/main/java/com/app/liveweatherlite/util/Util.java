/*
 * Static helpers shared across the app, covering several stores and preferences. Saved cities live
 * in a SQLite table, and a private preferences file holds found cities and the last known city.
 * Colour and temperature-unit settings are read from default preferences. Cache staleness,
 * connectivity, and text, size and icon conversions round it out. FORCE_REFRESH_CACHE is
 * process-wide: once set, isLastUpdateOutOfDate reports true until a MeteoLoader finishes and
 * clears it. Each database method opens its own connection and closes it before returning.
 */
package com.app.liveweatherlite.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.util.sun.GeoLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Util {

	/** Set when cached weather must be reloaded (e.g. after a unit change). */
	public static boolean FORCE_REFRESH_CACHE = false;

	/** Minutes after which a list of weathers is reloaded. */
	private static final long OUT_OF_DATE_MINUTES = 10;

	/**
	 * Shared formatter instances in the default locale, for HH:mm sun times and long day labels.
	 */
	public static final SimpleDateFormat SUN_HOURS_FORMATTER = new SimpleDateFormat("HH:mm", Locale.getDefault());

	public static final SimpleDateFormat DAY_LONG_FORMATTER = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault());

	/**
	 * Private preference file for the found-city set and the last known city, separate from the
	 * default preferences that hold the user's settings.
	 */
	private static final String LOCAL_PREFS = "localPreferences";
	private static final String FOUND_CITIES = "foundCities";
	private static final String LAST_KNOWN_CITY = "lastKnownCity";
	private static final String TABLE_CITIES = "cities";

	/** Saved cities: one row per name, ordered by id (order added). */
	private static class CitiesDBHelper extends SQLiteOpenHelper {
		CitiesDBHelper(Context context) {
			// Database version 1, and onUpgrade does nothing.
			super(context, "liveweather.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The UNIQUE constraint on name is what the CONFLICT_IGNORE insert in addCityInDB
			// relies on to skip duplicates.
			db.execSQL("CREATE TABLE " + TABLE_CITIES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public static void addCityInDB(Context context, String city) {
		SQLiteDatabase db = new CitiesDBHelper(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", city);
		// A name already present hits the UNIQUE constraint and is skipped, so the city keeps its
		// original position.
		db.insertWithOnConflict(TABLE_CITIES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		db.close();
	}

	public static ArrayList<String> getCitiesFromDB(Context context) {
		ArrayList<String> cities = new ArrayList<String>();
		SQLiteDatabase db = new CitiesDBHelper(context).getReadableDatabase();
		// Sorted by _id, which is insertion order; an empty table gives an empty list.
		Cursor cursor = db.query(TABLE_CITIES, new String[] { "name" }, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			cities.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return cities;
	}

	public static void removeCityInDB(Context context, String city) {
		SQLiteDatabase db = new CitiesDBHelper(context).getWritableDatabase();
		// The name is a bound argument and must match exactly; an unknown name deletes nothing.
		db.delete(TABLE_CITIES, "name = ?", new String[] { city });
		db.close();
	}

	/** Keeps, once, the name of a city whose weather was found. */
	public static void addCityInList(Context context, String city) {
		SharedPreferences prefs = context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE);
		// The stored set is copied before adding, since the set returned by getStringSet must not
		// be modified. The write is applied only when the name was new.
		Set<String> cities = new HashSet<String>(prefs.getStringSet(FOUND_CITIES, new HashSet<String>()));
		if (cities.add(city)) {
			prefs.edit().putStringSet(FOUND_CITIES, cities).apply();
		}
	}

	/** "textColor" and "secondTextColor" as "#RRGGBB", from the ints the colour preferences store. */
	public static HashMap<String, String> getColorsFromPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		HashMap<String, String> colors = new HashMap<String, String>();
		// The low 24 bits are kept and printed as six hex digits, dropping alpha. E.g. the default
		// white gives "#FFFFFF" and 0xFF336699 gives "#336699".
		colors.put("textColor", String.format("#%06X", 0xFFFFFF & prefs.getInt("textColor", Color.parseColor("#FFFFFF"))));
		colors.put("secondTextColor", String.format("#%06X", 0xFFFFFF & prefs.getInt("secondTextColor", Color.parseColor("#DDDDDD"))));
		return colors;
	}

	public static int convertToColorInt(String color) {
		return Color.parseColor(color);
	}

	/** A Celsius value such as "21.4" or "21.4°" in the temp_unit unit: "21°" or, withUnit, "21°C" / "71°F". */
	public static String getTemperatureInPreferredUnit(Context context, String celsius, boolean withUnit) {
		String unit = PreferenceManager.getDefaultSharedPreferences(context).getString("temp_unit", "C");
		// The degree sign is stripped so an already formatted value like "21°" parses again; text
		// that is not a number throws NumberFormatException.
		double temp = Double.parseDouble(celsius.replace("\u00b0", "").trim());
		if ("F".equals(unit)) {
			// Any unit other than F stays Celsius, so 21.4 gives "21°" or "21°C". In F,
			// 21.4·9/5+32 = 70.52 gives "71°F".
			temp = temp * 9 / 5 + 32;
		}
		return Math.round(temp) + "\u00b0" + (withUnit ? unit : "");
	}

	public static boolean isLastUpdateOutOfDate(Date lastUpdate) {
		// Stale when the flag is set, when there was no update, or after 10 minutes (600,000 ms).
		return FORCE_REFRESH_CACHE || lastUpdate == null || new Date().getTime() - lastUpdate.getTime() > OUT_OF_DATE_MINUTES * 60 * 1000;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// No active network means null, which yields false.
		return network != null && network.isConnected();
	}

	/** The city saved last, else the default_city setting ("name;latitude;longitude"). */
	public static GeoLocation getLastKnownCity(Context context) {
		String city = context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
				.getString(LAST_KNOWN_CITY, context.getString(R.string.default_city));
		String[] parts = city.split(";");
		return new GeoLocation(parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
	}

	public static void saveLastKnownCity(Context context, GeoLocation city) {
		context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE).edit()
				.putString(LAST_KNOWN_CITY, city.getName() + ";" + city.getLatitude() + ";" + city.getLongitude()).apply();
	}

	public static String getBestProviderForLocation(LocationManager locationManager, Criteria criteria, boolean enabledOnly) {
		return locationManager.getBestProvider(criteria, enabledOnly);
	}

	public static String capitalize(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		// Only the first character is upper-cased, in the default locale; null and empty text come
		// back unchanged.
		return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
	}

	/** A text size made smaller for texts longer than 18 characters. */
	public static int getTextSize(String text, int size) {
		// Integer arithmetic scales by 18/length once the text is longer than 18 characters. E.g.
		// size 24 with a 24-character text gives 24·18/24 = 18, while texts of 18 or fewer keep
		// 24.
		return size * 18 / Math.max(18, text.length());
	}

	public static float dpiToPixels(Context context, float dpi) {
		// Converts density-independent pixels to pixels with the screen's display metrics.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, context.getResources().getDisplayMetrics());
	}

	public static Bitmap getBitmapFromPath(Context context, String icon) {
		// The resource id comes from UtilIcons.icon for the given icon code and is decoded into a
		// Bitmap.
		return BitmapFactory.decodeResource(context.getResources(), UtilIcons.icon(icon));
	}
}
