package com.app.liveweatherlite.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.activities.MapWorldActivity;
import com.app.liveweatherlite.loaders.WorldMapCityMeteoLoader;
import com.app.liveweatherlite.model.CurrentConditions;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.util.sun.GeoLocation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * World map with each saved city's icon and temperature at its latitude and longitude.
 */
public class MapWorldView extends View {
	private MapWorldActivity mapWorldActivity;
	private Bitmap worldBitmap;
	private ArrayList<Meteo> meteos = new ArrayList<Meteo>();
	private HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
	private final float density = getResources().getDisplayMetrics().density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public MapWorldView(Context context, AttributeSet attrs) {
		super(context, attrs);
		worldBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_world);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * density);
		paint.setShadowLayer(2 * density, 0, 0, Color.BLACK);
	}

	public void setMapWorldActivity(MapWorldActivity mapWorldActivity) {
		this.mapWorldActivity = mapWorldActivity;
	}

	public void loadMeteos(ArrayList<String> cities) {
		new WorldMapCityMeteoLoader(mapWorldActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				cities.toArray(new String[cities.size()]));
	}

	/** Adds the cities' weather, replacing an older one of the same city. */
	public void publishMeteo(Meteo... publishedMeteos) {
		for (Meteo meteo : publishedMeteos) {
			int i = meteos.indexOf(meteo);
			if (i >= 0) {
				meteos.set(i, meteo);
			} else if (meteo != null) {
				meteos.add(meteo);
			}
		}
		invalidate();
	}

	/** Where the map is drawn: scaled to fit the view, centred. */
	private RectF mapRect() {
		RectF r = new RectF(0, 0, getWidth(), getHeight());
		if (worldBitmap != null) {
			float s = Math.min(getWidth() / (float) worldBitmap.getWidth(), getHeight() / (float) worldBitmap.getHeight());
			float w = worldBitmap.getWidth() * s, h = worldBitmap.getHeight() * s;
			r.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		}
		return r;
	}

	/** Place of the city on the view {x, y}, or null when it is not shown. */
	private float[] point(Meteo meteo, RectF r) {
		GeoLocation l = meteo.getLocation();
		if (meteo.isCityInError() || meteo.getCurrentConditions() == null || l == null) {
			return null;
		}
		return new float[] { r.left + (float) (l.getLongitude() + 180) / 360 * r.width(),
				r.top + (float) (90 - l.getLatitude()) / 180 * r.height() };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF r = mapRect();
		if (worldBitmap != null) {
			canvas.drawBitmap(worldBitmap, null, r, bitmapPaint);
		}
		float size = 28 * density;
		for (Meteo meteo : meteos) {
			float[] p = point(meteo, r);
			if (p == null) {
				continue;
			}
			CurrentConditions cc = meteo.getCurrentConditions();
			Bitmap icon = icons.get(cc.getIcon());
			if (icon == null) {
				icon = Util.getBitmapFromPath(getContext(), cc.getIcon());
				icons.put(cc.getIcon(), icon);
			}
			if (icon != null) {
				canvas.drawBitmap(icon, null, new RectF(p[0] - size / 2, p[1] - size / 2, p[0] + size / 2, p[1] + size / 2), bitmapPaint);
			}
			String temp = cc.getTemperatureInPreferredUnit(getContext());
			if (temp != null) {
				canvas.drawText(temp, p[0], p[1] + size / 2 + paint.getTextSize(), paint);
			}
		}
	}

	/** Shown city nearest to (x, y) within 30dp, or null. */
	Meteo meteoAt(float x, float y) {
		RectF r = mapRect();
		Meteo found = null;
		float best = 30 * density;
		for (Meteo meteo : meteos) {
			float[] p = point(meteo, r);
			float d = p == null ? Float.MAX_VALUE : (float) Math.hypot(p[0] - x, p[1] - y);
			if (d <= best) {
				best = d;
				found = meteo;
			}
		}
		return found;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mapWorldActivity != null) {
			mapWorldActivity.displayMeteo(meteoAt(event.getX(), event.getY()));
		}
		return true;
	}
}
