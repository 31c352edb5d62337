package com.app.liveweatherlite.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.util.sun.GeoLocation;

import java.util.HashMap;
import java.util.List;

/**
 * A map picture scaled to fit the view, centred, with items at their places on it. A tap hands
 * the nearest item within 30dp to onTap.
 */
abstract class PictureMapView<T> extends View {
	protected final float density = getResources().getDisplayMetrics().density;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Bitmap picture;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();

	PictureMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * density);
		paint.setShadowLayer(2 * density, 0, 0, Color.BLACK);
	}

	abstract List<T> items();

	/** The item's place {x, y} on the picture drawn in r, or null when it is not shown. */
	abstract float[] point(T item, RectF r);

	abstract void onTap(T item);

	/** A place on the world map picture (latitude and longitude spread evenly) drawn in r. */
	static float[] worldPoint(GeoLocation l, RectF r) {
		return new float[] { r.left + (float) (l.getLongitude() + 180) / 360 * r.width(),
				r.top + (float) (90 - l.getLatitude()) / 180 * r.height() };
	}

	/** Where the picture is drawn. */
	RectF pictureRect() {
		RectF r = new RectF(0, 0, getWidth(), getHeight());
		if (picture != null) {
			float s = Math.min(getWidth() / (float) picture.getWidth(), getHeight() / (float) picture.getHeight());
			float w = picture.getWidth() * s, h = picture.getHeight() * s;
			r.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		}
		return r;
	}

	void drawPicture(Canvas canvas, RectF r) {
		if (picture != null) {
			canvas.drawBitmap(picture, null, r, bitmapPaint);
		}
	}

	/** The weather icon of that code, size wide, centred on (x, y). */
	void drawIcon(Canvas canvas, String code, float x, float y, float size) {
		Bitmap icon = icons.get(code);
		if (icon == null) {
			icon = Util.getBitmapFromPath(getContext(), code);
			icons.put(code, icon);
		}
		if (icon != null) {
			canvas.drawBitmap(icon, null, new RectF(x - size / 2, y - size / 2, x + size / 2, y + size / 2), bitmapPaint);
		}
	}

	void drawText(Canvas canvas, String text, float x, float y) {
		if (text != null) {
			canvas.drawText(text, x, y, paint);
		}
	}

	/** The shown item nearest to (x, y) within 30dp, or null. */
	T itemAt(float x, float y) {
		RectF r = pictureRect();
		T found = null;
		float best = 30 * density;
		for (T item : items()) {
			float[] p = point(item, r);
			float d = p == null ? Float.MAX_VALUE : (float) Math.hypot(p[0] - x, p[1] - y);
			if (d <= best) {
				best = d;
				found = item;
			}
		}
		return found;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			T item = itemAt(event.getX(), event.getY());
			if (item != null) {
				onTap(item);
			}
		}
		return true;
	}
}
