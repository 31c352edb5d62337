/*
 * Record of a temperature extreme for a city. The date and temperature are kept as the strings
 * passed in; only getParsedDate turns the date into a Date.
 */
package com.app.liveweatherlite.model;

import com.app.liveweatherlite.util.sun.GeoLocation;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A recorded extreme temperature: city, place, date ("yyyy-MM-dd"), Celsius value and details.
 */
public class MeteoHistory implements Serializable {

    private String city;
    private GeoLocation location;
    private String date;
    private String temperature;
    private String details;

    public MeteoHistory(String city, GeoLocation location, String date, String temperature, String details) {
        this.city = city;
        this.location = location;
        this.date = date;
        this.temperature = temperature;
        this.details = details;
    }

    public String getCity() {
        return city;
    }

    public GeoLocation getLocation() {
        return location;
    }

    /** Null when the date does not parse. */
    public Date getParsedDate() {
        try {
            // Parsed to midnight of that day in the default time zone; text that does not begin
            // with a yyyy-MM-dd date gives null.
            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public String getTemperature() {
        return temperature;
    }

    public String getDetails() {
        return details;
    }
}
