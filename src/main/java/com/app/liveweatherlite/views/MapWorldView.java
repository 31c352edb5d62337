/*
 * Shows the weather of a list of cities on the world picture at their latitude and longitude.
 * loadMeteos starts a WorldMapCityMeteoLoader for the activity, and results come back through
 * publishMeteo, which merges them into the list and redraws. Entries in error, without current
 * conditions or without a location get no point, so they are neither drawn nor tappable.
 */
package com.app.liveweatherlite.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.activities.MapWorldActivity;
import com.app.liveweatherlite.loaders.WorldMapCityMeteoLoader;
import com.app.liveweatherlite.model.CurrentConditions;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.sun.GeoLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * World map with each saved city's icon and temperature at its latitude and longitude.
 */
public class MapWorldView extends PictureMapView<Meteo> {
	private MapWorldActivity mapWorldActivity;
	private ArrayList<Meteo> meteos = new ArrayList<Meteo>();

	public MapWorldView(Context context, AttributeSet attrs) {
		super(context, attrs);
		picture = BitmapFactory.decodeResource(getResources(), R.drawable.map_world);
		// Set once here and never changed by onDraw, so every label is white.
		paint.setColor(Color.WHITE);
	}

	public void setMapWorldActivity(MapWorldActivity mapWorldActivity) {
		this.mapWorldActivity = mapWorldActivity;
	}

	public void loadMeteos(ArrayList<String> cities) {
		// The thread pool lets this run beside other AsyncTasks instead of waiting behind them on
		// the serial executor.
		new WorldMapCityMeteoLoader(mapWorldActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				cities.toArray(new String[cities.size()]));
	}

	/** Adds the cities' weather, replacing an older one of the same city. */
	public void publishMeteo(Meteo... publishedMeteos) {
		for (Meteo meteo : publishedMeteos) {
			// Meteo.equals decides whether an entry counts as the same city and is replaced in
			// place.
			int i = meteos.indexOf(meteo);
			if (i >= 0) {
				meteos.set(i, meteo);
			} else {
				meteos.add(meteo);
			}
		}
		invalidate();
	}

	@Override
	List<Meteo> items() {
		return meteos;
	}

	@Override
	float[] point(Meteo meteo, RectF r) {
		GeoLocation l = meteo.getLocation();
		// A null point makes both onDraw and itemAt skip this entry.
		if (meteo.isCityInError() || meteo.getCurrentConditions() == null || l == null) {
			return null;
		}
		return worldPoint(l, r);
	}

	@Override
	void onTap(Meteo meteo) {
		mapWorldActivity.displayMeteo(meteo);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF r = pictureRect();
		drawPicture(canvas, r);
		float size = 28 * density;
		for (Meteo meteo : meteos) {
			float[] p = point(meteo, r);
			if (p != null) {
				CurrentConditions cc = meteo.getCurrentConditions();
				drawIcon(canvas, cc.getIcon(), p[0], p[1], size);
				// Temperature goes one text height below the icon's lower edge.
				drawText(canvas, cc.getTemperatureInPreferredUnit(getContext()), p[0], p[1] + size / 2 + paint.getTextSize());
			}
		}
	}
}
