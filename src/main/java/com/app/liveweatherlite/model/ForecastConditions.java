package com.app.liveweatherlite.model;

import android.content.Context;

import com.app.liveweatherlite.util.Util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One forecast day: high, low, the icon and condition around midday, and its hourly steps.
 */
public class ForecastConditions implements Serializable {

    private Date date;
    private String icon;
    private String condition;
    private double high = -Double.MAX_VALUE;
    private double low = Double.MAX_VALUE;
    private List<HoursForecasts> hoursForecasts = new ArrayList<HoursForecasts>();

    public ForecastConditions(Date date) {
        this.date = date;
    }

    /** Adds a step of this day with its lowest and highest temperatures. */
    public void add(CurrentConditions step, double min, double max) {
        hoursForecasts.add(new HoursForecasts(step));
        high = Math.max(high, max);
        low = Math.min(low, min);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(step.getDate());
        // the last step before 14h gives the icon, or the first one of a day starting later
        if (icon == null || calendar.get(Calendar.HOUR_OF_DAY) < 14) {
            icon = step.getIcon();
            condition = step.getCondition();
        }
    }

    public String getDayOfWeekLong() {
        return new SimpleDateFormat("EEEE").format(date);
    }

    public String getIcon() {
        return icon;
    }

    public String getCondition() {
        return condition;
    }

    public String getHighTemperatureInPreferredUnit(Context context) {
        return Util.getTemperatureInPreferredUnit(context, String.valueOf(high), false);
    }

    public String getLowTemperatureInPreferredUnit(Context context) {
        return Util.getTemperatureInPreferredUnit(context, String.valueOf(low), false);
    }

    public List<HoursForecasts> getHoursForecasts() {
        return hoursForecasts;
    }
}
