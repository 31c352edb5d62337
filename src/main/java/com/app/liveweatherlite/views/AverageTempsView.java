/*
 * Draws a per-month temperature range chart straight onto the canvas. setAnnualConditions converts
 * each {high, low} into the preferred unit, keeping the text for the labels and a parsed number
 * for the geometry, then asks for a redraw. onDraw scales every number between the overall minimum
 * and maximum into the height left between the label rows, and draws one orange bar per entry with
 * the high above it, the low below it and the month name at the bottom.
 */
package com.app.liveweatherlite.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.app.liveweatherlite.util.Util;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

/**
 * Chart of the twelve months: a bar from the average low to the average high of each month,
 * values in the preferred unit and the month's short name below.
 */
public class AverageTempsView extends View {
	/**
	 * Short month names for the default locale, indexed 0 = January.
	 */
	private final String[] months = new DateFormatSymbols().getShortMonths();
	private String[][] labels = new String[0][];
	private float[][] values = new float[0][];
	private int mainColor = Color.WHITE;
	private int secondColor = 0xFFDDDDDD;
	private final float density = getResources().getDisplayMetrics().density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AverageTempsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(11 * density);
	}

	/** One {high, low} in Celsius per month. */
	public void setAnnualConditions(ArrayList<String[]> annualConditions) {
		labels = new String[annualConditions.size()][2];
		values = new float[annualConditions.size()][2];
		for (int i = 0; i < labels.length; i++) {
			for (int j = 0; j < 2; j++) {
				labels[i][j] = Util.getTemperatureInPreferredUnit(getContext(), annualConditions.get(i)[j], false);
				// Keeps only digits, dot and minus from the converted label, e.g. "-3°C" gives -3;
				// a label with no digits makes parseFloat throw NumberFormatException.
				values[i][j] = Float.parseFloat(labels[i][j].replaceAll("[^0-9.\\-]", ""));
			}
		}
		invalidate();
	}

	public void applyTextColor(int main, int second) {
		mainColor = main;
		secondColor = second;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (values.length == 0) {
			return;
		}
		// One range over both highs and lows of all entries, so every bar shares the same vertical
		// scale.
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (float[] v : values) {
			max = Math.max(max, Math.max(v[0], v[1]));
			min = Math.min(min, Math.min(v[0], v[1]));
		}
		float text = paint.getTextSize();
		// Leaves 1.5 text heights above for the high label and 3 below for the low label and the
		// month name.
		float top = getPaddingTop() + text * 1.5f;
		float bottom = getHeight() - getPaddingBottom() - text * 3f;
		// The range is floored at 1 degree so equal values don't divide by zero; e.g. 200px of
		// height and a range of 20 gives 10px per degree.
		float scale = (bottom - top) / Math.max(max - min, 1f);
		float column = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) values.length;
		for (int i = 0; i < values.length; i++) {
			float x = getPaddingLeft() + column * (i + 0.5f);
			// Larger values give smaller y, so the high (index 0) sits above the low.
			float high = bottom - (values[i][0] - min) * scale;
			float low = bottom - (values[i][1] - min) * scale;
			paint.setColor(Color.rgb(255, 140, 0));
			// The bar is at least 1dp tall, so a month whose high equals its low still shows; it
			// spans 60% of the column width.
			canvas.drawRect(x - column * 0.3f, high, x + column * 0.3f, Math.max(low, high + density), paint);
			paint.setColor(mainColor);
			canvas.drawText(labels[i][0], x, high - text * 0.4f, paint);
			// Month names wrap with i % 12, so more than twelve entries reuse names instead of
			// running past the array.
			canvas.drawText(months[i % 12], x, getHeight() - getPaddingBottom() - text * 0.4f, paint);
			paint.setColor(secondColor);
			canvas.drawText(labels[i][1], x, low + text * 1.1f, paint);
		}
	}
}
