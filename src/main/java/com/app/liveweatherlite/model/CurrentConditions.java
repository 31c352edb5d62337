/*
 * Holds one set of weather readings and formats them for display. Temperatures, including the dew
 * point derived from temperature and humidity, pass through Util.getTemperatureInPreferredUnit to
 * follow the user's unit. Pressure, wind and humidity become fixed-unit strings: whole hPa, km/h
 * with a compass point, and a percentage.
 */
package com.app.liveweatherlite.model;

import android.content.Context;

import com.app.liveweatherlite.util.Util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Observed (or forecast for one time) conditions. Temperature in Celsius, wind speed in m/s.
 */
public class CurrentConditions implements Serializable {

    /**
     * Eight compass points 45 degrees apart, starting at north and going clockwise.
     */
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private Date date;
    private double temperature;
    private String condition;
    private String icon;
    private int humidity;
    private double pressure;
    private double windSpeed;
    private double windDegrees;

    public CurrentConditions(Date date, double temperature, String condition, String icon, int humidity,
                             double pressure, double windSpeed, double windDegrees) {
        this.date = date;
        this.temperature = temperature;
        this.condition = condition;
        this.icon = icon;
        this.humidity = humidity;
        this.pressure = pressure;
        this.windSpeed = windSpeed;
        this.windDegrees = windDegrees;
    }

    public Date getDate() {
        return date;
    }

    public double getTemperature() {
        return temperature;
    }

    public String getTemperatureInPreferredUnit(Context context) {
        return Util.getTemperatureInPreferredUnit(context, String.valueOf(temperature), false);
    }

    public String getTemperatureInPreferredUnitWithUnit(Context context) {
        return Util.getTemperatureInPreferredUnit(context, String.valueOf(temperature), true);
    }

    public String getCondition() {
        return condition;
    }

    public String getIcon() {
        return icon;
    }

    public String getHumidity() {
        return humidity + "%";
    }

    public String getPressure() {
        return Math.round(pressure) + " hPa";
    }

    /** Magnus formula; null without humidity. */
    public String getDewpointInPreferredUnit(Context context) {
        // Zero or negative humidity would make the logarithm undefined, so null is returned
        // instead.
        if (humidity <= 0) {
            return null;
        }
        // gamma = ln(RH/100) + 17.62·T/(243.12+T), and dew point = 243.12·gamma/(17.62−gamma).
        // E.g. 20 °C at 50% gives gamma ≈ −0.693 + 1.339 = 0.646, so the dew point is about 9.3
        // °C.
        double gamma = Math.log(humidity / 100.0) + 17.62 * temperature / (243.12 + temperature);
        return Util.getTemperatureInPreferredUnit(context, String.valueOf(243.12 * gamma / (17.62 - gamma)), false);
    }

    public String getDayOfWeekLong() {
        return new SimpleDateFormat("EEEE").format(date);
    }

    public String getWindDirection() {
        // Degrees are brought into 0..360 even when negative, divided into 45-degree sectors and
        // rounded; the final % 8 maps 8 back to N. E.g. 200° gives 4.44, which rounds to 4, so S.
        // 350° gives 7.78, which rounds to 8, so N.
        return DIRECTIONS[(int) Math.round(((windDegrees % 360) + 360) % 360 / 45) % 8];
    }

    public String getWindSpeed() {
        // m/s times 3.6 is km/h, so 5 m/s shows as 18 km/h.
        return Math.round(windSpeed * 3.6) + " km/h";
    }

    public String constructWindCondition() {
        return getWindDirection() + " " + getWindSpeed();
    }
}
