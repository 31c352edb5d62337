/*
 * Shows a country picture with a marker per configured city and lets the user switch what the
 * markers show. Each city string carries a name and a percent position; point() places it on the
 * picture fitted by PictureMapView, and the name part is the key into the meteos map.
 * loadMeteoForCities fetches the cities one by one on a background thread and hands each result to
 * the main thread, where only usable ones are stored and redrawn. Cities without stored weather
 * are drawn as dots, taps on the others open their weather in MapCountryActivity, and the fetched
 * weather and mode are kept across instance-state save and restore.
 */
package com.app.liveweatherlite.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.app.liveweatherlite.activities.MapCountryActivity;
import com.app.liveweatherlite.loaders.WeatherClient;
import com.app.liveweatherlite.model.CurrentConditions;
import com.app.liveweatherlite.model.Meteo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Country or continent picture with, at each city, its condition icon, wind or temperature.
 * Cities are "City,CC;x;y", x and y in percent of the picture.
 */
public class MapCountryView extends PictureMapView<String> {
	/**
	 * Display modes set by showMeteo, showWind and showTemp and read by onDraw.
	 */
	private static final int METEO = 0, WIND = 1, TEMP = 2;
	private MapCountryActivity mapCountryActivity;
	private int countryDrawable;
	private String[] cities = new String[0];
	/**
	 * Weather keyed by city name; written only on the main thread by onProgressUpdate and read by
	 * meteoOf.
	 */
	private HashMap<String, Meteo> meteos = new HashMap<String, Meteo>();
	private int mode = METEO;

	public MapCountryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Overrides the 12dp text size set in PictureMapView.
		paint.setTextSize(14 * density);
	}

	public void setMapCountryActivity(MapCountryActivity mapCountryActivity) {
		this.mapCountryActivity = mapCountryActivity;
	}

	public void setCountryDrawable(int resId) {
		// Decodes the picture only when the resource id changes, so repeated calls with the same
		// id reuse the bitmap.
		if (resId != countryDrawable) {
			countryDrawable = resId;
			picture = BitmapFactory.decodeResource(getResources(), resId);
			invalidate();
		}
	}

	public void setCities(String[] cities) {
		this.cities = cities != null ? cities : new String[0];
		invalidate();
	}

	/** Fetches every city in the background, showing each one as it comes. */
	public void loadMeteoForCities() {
		// Takes the current array, so a later setCities does not change which cities this task
		// fetches.
		final String[] toLoad = cities;
		new AsyncTask<Void, Meteo, Void>() {
			@Override
			protected void onPreExecute() {
				// setMapCountryActivity must have been called before loading; the bar stays
				// visible until every city has been tried.
				mapCountryActivity.getProgressBar().setVisibility(VISIBLE);
			}

			@Override
			protected Void doInBackground(Void... params) {
				WeatherClient client = new WeatherClient(getContext());
				for (String city : toLoad) {
					try {
						// Only the part before the first ';' is requested, e.g. "Lyon,FR;55;60"
						// asks for "Lyon,FR"; a city that throws is skipped and the loop goes on.
						publishProgress(client.getMeteoForCity(city.split(";")[0]));
					} catch (Exception e) {
						// this city stays without weather
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Meteo... values) {
				Meteo meteo = values[0];
				// Results in error or without current conditions are dropped, so onDraw can use
				// getCurrentConditions without a null check.
				if (!meteo.isCityInError() && meteo.getCurrentConditions() != null) {
					meteos.put(meteo.getCity(), meteo);
					invalidate();
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				mapCountryActivity.getProgressBar().setVisibility(GONE);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void showMeteo() {
		mode = METEO;
		invalidate();
	}

	public void showWind() {
		mode = WIND;
		invalidate();
	}

	public void showTemp() {
		mode = TEMP;
		invalidate();
	}

	private Meteo meteoOf(String city) {
		return meteos.get(city.split(";")[0]);
	}

	@Override
	List<String> items() {
		return Arrays.asList(cities);
	}

	@Override
	float[] point(String city, RectF r) {
		String[] v = city.split(";");
		// Percent to pixels on the fitted picture: x 50 on a picture drawn 400px wide from left 40
		// gives 40 + 200 = 240.
		return new float[] { r.left + Float.parseFloat(v[1]) * r.width() / 100, r.top + Float.parseFloat(v[2]) * r.height() / 100 };
	}

	@Override
	void onTap(String city) {
		// Cities without stored weather ignore taps.
		if (meteoOf(city) != null) {
			mapCountryActivity.displayMeteo(meteoOf(city));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF r = pictureRect();
		drawPicture(canvas, r);
		paint.setColor(Color.WHITE);
		for (String city : cities) {
			float[] p = point(city, r);
			Meteo meteo = meteoOf(city);
			// No usable weather yet for this city: a 3dp white dot marks its place.
			if (meteo == null) {
				canvas.drawCircle(p[0], p[1], 3 * density, paint);
				continue;
			}
			CurrentConditions cc = meteo.getCurrentConditions();
			if (mode == METEO) {
				drawIcon(canvas, cc.getIcon(), p[0], p[1], 32 * density);
			} else if (mode == WIND) {
				drawText(canvas, cc.getWindDirection(), p[0], p[1] - 2 * density);
				// Speed goes one text height below the point, direction just above it.
				drawText(canvas, cc.getWindSpeed(), p[0], p[1] + paint.getTextSize());
			} else {
				drawText(canvas, cc.getTemperatureInPreferredUnit(getContext()), p[0], p[1] + paint.getTextSize() / 2);
			}
		}
	}

	// The screen does not fetch again after a restore, so the weather is kept here.
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("super", super.onSaveInstanceState());
		// The whole map of Meteo objects goes into the bundle as one Serializable.
		state.putSerializable("meteos", meteos);
		state.putInt("mode", mode);
		return state;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("super"));
		// Replaces whatever was fetched so far with the saved map.
		meteos = (HashMap<String, Meteo>) bundle.getSerializable("meteos");
		mode = bundle.getInt("mode");
	}
}
