/*
 * Places each history record on the world picture at its location, using PictureMapView's fitting
 * and worldPoint. Each record gets a coloured 5dp dot with its temperature in the preferred unit
 * above it. Tapping near a dot passes that record to the MapHistoryActivity, which must be set
 * before any tap.
 */
package com.app.liveweatherlite.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.activities.MapHistoryActivity;
import com.app.liveweatherlite.model.MeteoHistory;
import com.app.liveweatherlite.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * World map with a marker and the temperature of each record at its place.
 */
public class MapHistoryView extends PictureMapView<MeteoHistory> {
	private MapHistoryActivity mapHistoryActivity;
	private ArrayList<MeteoHistory> meteos = new ArrayList<MeteoHistory>();

	public MapHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		picture = BitmapFactory.decodeResource(getResources(), R.drawable.map_world);
	}

	public void setMapHistoryActivity(MapHistoryActivity mapHistoryActivity) {
		this.mapHistoryActivity = mapHistoryActivity;
	}

	public void setMeteos(ArrayList<MeteoHistory> meteos) {
		// Copies the list so later changes to the caller's list do not alter what is drawn or
		// hit-tested.
		this.meteos = new ArrayList<MeteoHistory>(meteos);
		invalidate();
	}

	@Override
	List<MeteoHistory> items() {
		return meteos;
	}

	@Override
	float[] point(MeteoHistory meteo, RectF r) {
		return worldPoint(meteo.getLocation(), r);
	}

	@Override
	void onTap(MeteoHistory meteo) {
		mapHistoryActivity.displayMeteoHistory(meteo);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF r = pictureRect();
		drawPicture(canvas, r);
		for (MeteoHistory meteo : meteos) {
			float[] p = point(meteo, r);
			// hot records red, cold ones blue
			paint.setColor(meteo.getTemperature().startsWith("-") ? Color.rgb(60, 140, 255) : Color.rgb(255, 70, 40));
			canvas.drawCircle(p[0], p[1], 5 * density, paint);
			paint.setColor(Color.WHITE);
			// Label 8dp above the dot's centre, in the centred, shadowed paint.
			drawText(canvas, Util.getTemperatureInPreferredUnit(getContext(), meteo.getTemperature(), true), p[0], p[1] - 8 * density);
		}
	}
}
