/*
 * Builds the shareable picture of the current weather and the text added to shared content.
 * generateMeteoBitmap paints a fixed card with a dark blue background, the condition icon on the
 * left, then city and temperature in the main text colour and the condition below in the second
 * text colour, with both colours read from the preferences map by key.
 */
package com.app.liveweatherlite.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.app.liveweatherlite.BuildConfig;
import com.app.liveweatherlite.model.CurrentConditions;
import com.app.liveweatherlite.model.Meteo;

import java.util.HashMap;

public class UtilShare {

	/** Draws city, temperature, condition and icon of the current weather; null without current conditions. */
	public static Bitmap generateMeteoBitmap(Context context, Meteo meteo) {
		if (meteo == null || meteo.getCurrentConditions() == null) {
			return null;
		}
		CurrentConditions conditions = meteo.getCurrentConditions();
		HashMap<String, String> colors = Util.getColorsFromPreferences(context);
		// Fixed size in pixels; the icon box (20,80)-(180,240) and the text positions at x 210 are
		// laid out for these bounds.
		Bitmap bitmap = Bitmap.createBitmap(600, 260, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(30, 60, 110));
		Bitmap icon = Util.getBitmapFromPath(context, conditions.getIcon());
		if (icon != null) {
			canvas.drawBitmap(icon, null, new Rect(20, 80, 180, 240), null);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Color.parseColor throws IllegalArgumentException on a value it cannot parse, so the map
		// must hold a colour string under this key.
		paint.setColor(Color.parseColor(colors.get("textColor")));
		paint.setTextSize(44);
		canvas.drawText(Util.capitalize(meteo.getCity()), 20, 56, paint);
		paint.setTextSize(72);
		canvas.drawText(conditions.getTemperatureInPreferredUnitWithUnit(context), 210, 160, paint);
		paint.setColor(Color.parseColor(colors.get("secondTextColor")));
		paint.setTextSize(32);
		canvas.drawText(String.valueOf(conditions.getCondition()), 210, 220, paint);
		return bitmap;
	}

	/** Ends the share text with the app's store address. */
	public static String formatContent(String content) {
		return content + "\n\nhttp://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;
	}
}
