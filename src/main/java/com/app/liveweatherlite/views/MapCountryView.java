package com.app.liveweatherlite.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.app.liveweatherlite.activities.MapCountryActivity;
import com.app.liveweatherlite.loaders.WeatherClient;
import com.app.liveweatherlite.model.CurrentConditions;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.Util;

import java.util.HashMap;

/**
 * Country or continent picture with, at each city, its condition icon, wind or temperature.
 * Cities are "City,CC;x;y", x and y in percent of the picture.
 */
public class MapCountryView extends View {
	private static final int METEO = 0, WIND = 1, TEMP = 2;
	private MapCountryActivity mapCountryActivity;
	private int countryDrawable;
	private Bitmap countryBitmap;
	private String[] cities = new String[0];
	private HashMap<String, Meteo> meteos = new HashMap<String, Meteo>();
	private HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
	private int mode = METEO;
	private final float density = getResources().getDisplayMetrics().density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public MapCountryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14 * density);
		paint.setShadowLayer(2 * density, 0, 0, Color.BLACK);
	}

	public void setMapCountryActivity(MapCountryActivity mapCountryActivity) {
		this.mapCountryActivity = mapCountryActivity;
	}

	public void setCountryDrawable(int resId) {
		if (resId != countryDrawable) {
			countryDrawable = resId;
			countryBitmap = BitmapFactory.decodeResource(getResources(), resId);
			invalidate();
		}
	}

	public void setCities(String[] cities) {
		this.cities = cities != null ? cities : new String[0];
		invalidate();
	}

	/** Fetches every city in the background, showing each one as it comes. */
	public void loadMeteoForCities() {
		final String[] toLoad = cities;
		new AsyncTask<Void, Object, Void>() {
			@Override
			protected void onPreExecute() {
				mapCountryActivity.getProgressBar().setVisibility(VISIBLE);
			}

			@Override
			protected Void doInBackground(Void... params) {
				WeatherClient client = new WeatherClient(getContext());
				for (String city : toLoad) {
					String name = city.split(";")[0];
					try {
						publishProgress(name, client.getMeteoForCity(name));
					} catch (Exception e) {
						// this city stays without weather
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Object... values) {
				Meteo meteo = (Meteo) values[1];
				if (meteo != null && !meteo.isCityInError() && meteo.getCurrentConditions() != null) {
					meteos.put((String) values[0], meteo);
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

	/** Where the picture is drawn: scaled to fit the view, centred. */
	private RectF pictureRect() {
		RectF r = new RectF(0, 0, getWidth(), getHeight());
		if (countryBitmap != null) {
			float s = Math.min(getWidth() / (float) countryBitmap.getWidth(), getHeight() / (float) countryBitmap.getHeight());
			float w = countryBitmap.getWidth() * s, h = countryBitmap.getHeight() * s;
			r.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		}
		return r;
	}

	/** City's place on the view: {x, y}. */
	private float[] point(String city, RectF r) {
		String[] v = city.split(";");
		return new float[] { r.left + Float.parseFloat(v[1]) * r.width() / 100, r.top + Float.parseFloat(v[2]) * r.height() / 100 };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF r = pictureRect();
		if (countryBitmap != null) {
			canvas.drawBitmap(countryBitmap, null, r, bitmapPaint);
		}
		float size = 32 * density;
		for (String city : cities) {
			float[] p = point(city, r);
			Meteo meteo = meteos.get(city.split(";")[0]);
			paint.setColor(Color.WHITE);
			if (meteo == null) {
				canvas.drawCircle(p[0], p[1], 3 * density, paint);
				continue;
			}
			CurrentConditions cc = meteo.getCurrentConditions();
			if (mode == METEO) {
				Bitmap icon = icons.get(cc.getIcon());
				if (icon == null) {
					icon = Util.getBitmapFromPath(getContext(), cc.getIcon());
					icons.put(cc.getIcon(), icon);
				}
				if (icon != null) {
					canvas.drawBitmap(icon, null, new RectF(p[0] - size / 2, p[1] - size / 2, p[0] + size / 2, p[1] + size / 2), bitmapPaint);
				}
			} else if (mode == WIND) {
				drawText(canvas, cc.getWindDirection(), p[0], p[1] - 2 * density);
				drawText(canvas, cc.getWindSpeed(), p[0], p[1] + paint.getTextSize());
			} else {
				drawText(canvas, cc.getTemperatureInPreferredUnit(getContext()), p[0], p[1] + paint.getTextSize() / 2);
			}
		}
	}

	private void drawText(Canvas canvas, String text, float x, float y) {
		if (text != null) {
			canvas.drawText(text, x, y, paint);
		}
	}

	/** Weather of the city nearest to (x, y) within 30dp, or null. */
	Meteo meteoAt(float x, float y) {
		RectF r = pictureRect();
		Meteo found = null;
		float best = 30 * density;
		for (String city : cities) {
			Meteo meteo = meteos.get(city.split(";")[0]);
			float[] p = point(city, r);
			float d = (float) Math.hypot(p[0] - x, p[1] - y);
			if (meteo != null && d <= best) {
				best = d;
				found = meteo;
			}
		}
		return found;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Meteo meteo = meteoAt(event.getX(), event.getY());
			if (meteo != null && mapCountryActivity != null) {
				mapCountryActivity.displayMeteo(meteo);
			}
		}
		return true;
	}

	// The screen does not fetch again after a restore, so the weather is kept here.
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("super", super.onSaveInstanceState());
		state.putSerializable("meteos", meteos);
		state.putInt("mode", mode);
		return state;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("super"));
		meteos = (HashMap<String, Meteo>) bundle.getSerializable("meteos");
		mode = bundle.getInt("mode");
	}
}
