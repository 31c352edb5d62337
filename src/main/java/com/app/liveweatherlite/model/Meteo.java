/*
 * Bundles what WeatherClient returns for one city. Either it is a full result with location,
 * current conditions, forecast days and sun times, or the one-argument constructor builds just a
 * name flagged as unknown, with no location or conditions and an empty forecast. The creation time
 * is recorded for isOutOfDate. Equality and hashing use the city name only, so two loads of the
 * same city match in collection lookups.
 */
package com.app.liveweatherlite.model;

import com.app.liveweatherlite.util.sun.GeoLocation;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Weather of one city: current conditions, forecast days, sun times. Equal by city.
 */
public class Meteo implements Serializable {

    /** Minutes after fetching when the data is out of date. */
    public static final int OUT_OF_DATE_MINUTES = 30;

    private String city;
    private GeoLocation location;
    private long id;
    private CurrentConditions currentConditions;
    private List<ForecastConditions> forecastConditionses = new ArrayList<ForecastConditions>();
    private Date sunrise;
    private Date sunset;
    /**
     * Set when the object is constructed, that is when the answer was parsed, not the observation
     * time.
     */
    private long fetchTime = System.currentTimeMillis();
    private boolean cityInError;

    /** A city the weather service does not know. */
    public Meteo(String city) {
        this.city = city;
        this.cityInError = true;
    }

    public Meteo(String city, GeoLocation location, long id, CurrentConditions currentConditions,
                 List<ForecastConditions> forecastConditionses, Date sunrise, Date sunset) {
        this.city = city;
        this.location = location;
        this.id = id;
        this.currentConditions = currentConditions;
        this.forecastConditionses = forecastConditionses;
        this.sunrise = sunrise;
        this.sunset = sunset;
    }

    public String getCity() {
        return city;
    }

    public GeoLocation getLocation() {
        return location;
    }

    public long getId() {
        return id;
    }

    public CurrentConditions getCurrentConditions() {
        return currentConditions;
    }

    public List<ForecastConditions> getForecastConditionses() {
        return forecastConditionses;
    }

    public Date getSunrise() {
        return sunrise;
    }

    public Date getSunset() {
        return sunset;
    }

    public boolean isCityInError() {
        return cityInError;
    }

    public boolean isOutOfDate() {
        // Compares the clock with fetchTime: 30 minutes is 1,800,000 ms, so a Meteo built at 12:00
        // counts as out of date after 12:30.
        return System.currentTimeMillis() - fetchTime > OUT_OF_DATE_MINUTES * 60 * 1000L;
    }

    /** Date and time of the observation, "" when there is none. */
    public String getCurrentDateFormatted() {
        // A city in error has no current conditions, hence the empty string.
        if (currentConditions == null) {
            return "";
        }
        return new SimpleDateFormat("EEEE d MMMM, HH:mm").format(currentConditions.getDate());
    }

    @Override
    public boolean equals(Object o) {
        // Only the city name counts, so a result in error and a full result for the same name are
        // equal; a null city equals only another null city.
        return o instanceof Meteo && (city == null ? ((Meteo) o).city == null : city.equals(((Meteo) o).city));
    }

    @Override
    public int hashCode() {
        return city == null ? 0 : city.hashCode();
    }
}
