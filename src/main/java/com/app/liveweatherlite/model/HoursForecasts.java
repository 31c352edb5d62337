/*
 * Snapshot of one forecast step, taken when built: the hour as HH:mm in the default time zone, the
 * icon, the condition, and the wind already formatted as direction and km/h. Only the temperature
 * stays a number, so it follows the unit preference each time it is read.
 */
package com.app.liveweatherlite.model;

import android.content.Context;

import com.app.liveweatherlite.util.Util;

import java.io.Serializable;
import java.text.SimpleDateFormat;

/**
 * One three-hour step of a forecast day.
 */
public class HoursForecasts implements Serializable {

    private String hour;
    private String icon;
    private String condition;
    private String wind;
    private double temperature;

    public HoursForecasts(CurrentConditions conditions) {
        hour = new SimpleDateFormat("HH:mm").format(conditions.getDate());
        icon = conditions.getIcon();
        condition = conditions.getCondition();
        wind = conditions.constructWindCondition();
        temperature = conditions.getTemperature();
    }

    public String getHour() {
        return hour;
    }

    public String getIcon() {
        return icon;
    }

    public String getCondition() {
        return condition;
    }

    public String getWind() {
        return wind;
    }

    public String getHighTemperatureInPreferredUnitWithUnit(Context context) {
        // Formats the step's single temperature with its unit letter, e.g. 21.4 gives 21°C, or
        // 71°F when the preference is Fahrenheit.
        return Util.getTemperatureInPreferredUnit(context, String.valueOf(temperature), true);
    }
}
