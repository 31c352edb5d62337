/*
 * Builds one vertical column per forecast day inside a horizontal row, rebuilding every child each
 * time forecasts are set. Day names and highs go into mainTexts and lows into secondTexts, so
 * applyTextColor can recolour them later, and the stored colours are reapplied after each rebuild.
 * A tap on a column calls the MeteoActivity given through setMeteoActivity, if one has been set by
 * then.
 */
package com.app.liveweatherlite.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.liveweatherlite.activities.MeteoActivity;
import com.app.liveweatherlite.model.ForecastConditions;
import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.util.UtilIcons;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of forecast days (day, icon, high, low); a tap on a day opens its hourly forecast.
 */
public class ForecastsView extends LinearLayout {
	private MeteoActivity meteoActivity;
	private int mainColor = Color.WHITE;
	private int secondColor = 0xFFDDDDDD;
	private ArrayList<TextView> mainTexts = new ArrayList<TextView>();
	private ArrayList<TextView> secondTexts = new ArrayList<TextView>();

	public ForecastsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setMeteoActivity(MeteoActivity meteoActivity) {
		this.meteoActivity = meteoActivity;
	}

	public void setForecastConditions(List<ForecastConditions> forecasts) {
		// Drops the old columns and both text lists together; a null list leaves the row empty.
		removeAllViews();
		mainTexts.clear();
		secondTexts.clear();
		if (forecasts == null) {
			return;
		}
		Context context = getContext();
		// 40dp converted to pixels for the icon's width and height.
		int iconSize = (int) (40 * getResources().getDisplayMetrics().density);
		for (final ForecastConditions forecast : forecasts) {
			LinearLayout day = new LinearLayout(context);
			day.setOrientation(VERTICAL);
			day.setGravity(Gravity.CENTER_HORIZONTAL);
			mainTexts.add(addText(day, Util.capitalize(forecast.getDayOfWeekLong())));
			ImageView icon = new ImageView(context);
			icon.setImageResource(UtilIcons.icon(forecast.getIcon()));
			day.addView(icon, new LayoutParams(iconSize, iconSize));
			mainTexts.add(addText(day, forecast.getHighTemperatureInPreferredUnit(context)));
			secondTexts.add(addText(day, forecast.getLowTemperatureInPreferredUnit(context)));
			day.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The activity is read at tap time, so it may be set after the forecasts; with
					// none set, taps do nothing.
					if (meteoActivity != null) {
						meteoActivity.displayForecast(forecast);
					}
				}
			});
			// Zero width with weight 1 shares the row's width equally among the days.
			addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		// New TextViews start with default colours, so the stored pair is applied to them here.
		applyTextColor(mainColor, secondColor);
	}

	private TextView addText(LinearLayout parent, String text) {
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);
		parent.addView(tv);
		return tv;
	}

	/**
	 * Also stores the colours, so a later setForecastConditions reuses them.
	 */
	public void applyTextColor(int main, int second) {
		mainColor = main;
		secondColor = second;
		for (TextView tv : mainTexts) {
			tv.setTextColor(main);
		}
		for (TextView tv : secondTexts) {
			tv.setTextColor(second);
		}
	}
}
