package com.app.liveweatherlite.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.activities.MapHistoryActivity;
import com.app.liveweatherlite.model.MeteoHistory;
import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.util.sun.GeoLocation;

import java.util.ArrayList;

/**
 * World map with a marker and the temperature of each record at its place.
 */
public class MapHistoryView extends View {
	private MapHistoryActivity mapHistoryActivity;
	private Bitmap worldBitmap;
	private ArrayList<MeteoHistory> meteos = new ArrayList<MeteoHistory>();
	private final float density = getResources().getDisplayMetrics().density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public MapHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		worldBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_world);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * density);
		paint.setShadowLayer(2 * density, 0, 0, Color.BLACK);
	}

	public void setMapHistoryActivity(MapHistoryActivity mapHistoryActivity) {
		this.mapHistoryActivity = mapHistoryActivity;
	}

	public void setMeteos(ArrayList<MeteoHistory> meteos) {
		this.meteos = new ArrayList<MeteoHistory>(meteos);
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

	private float[] point(MeteoHistory meteo, RectF r) {
		GeoLocation l = meteo.getLocation();
		return new float[] { r.left + (float) (l.getLongitude() + 180) / 360 * r.width(),
				r.top + (float) (90 - l.getLatitude()) / 180 * r.height() };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF r = mapRect();
		if (worldBitmap != null) {
			canvas.drawBitmap(worldBitmap, null, r, bitmapPaint);
		}
		for (MeteoHistory meteo : meteos) {
			float[] p = point(meteo, r);
			// hot records red, cold ones blue
			paint.setColor(meteo.getTemperature().startsWith("-") ? Color.rgb(60, 140, 255) : Color.rgb(255, 70, 40));
			canvas.drawCircle(p[0], p[1], 5 * density, paint);
			paint.setColor(Color.WHITE);
			canvas.drawText(Util.getTemperatureInPreferredUnit(getContext(), meteo.getTemperature(), true),
					p[0], p[1] - 8 * density, paint);
		}
	}

	/** Record nearest to (x, y) within 30dp, or null. */
	MeteoHistory meteoAt(float x, float y) {
		RectF r = mapRect();
		MeteoHistory found = null;
		float best = 30 * density;
		for (MeteoHistory meteo : meteos) {
			float[] p = point(meteo, r);
			float d = (float) Math.hypot(p[0] - x, p[1] - y);
			if (d <= best) {
				best = d;
				found = meteo;
			}
		}
		return found;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			MeteoHistory meteo = meteoAt(event.getX(), event.getY());
			if (meteo != null && mapHistoryActivity != null) {
				mapHistoryActivity.displayMeteoHistory(meteo);
			}
		}
		return true;
	}
}
