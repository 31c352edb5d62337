/*
 * Turns a device Location into a nameless GeoLocation and fetches the weather there off the main
 * thread. On success it stores the service's place as the last known city, then shows the weather
 * on the MeteoActivity.
 */
package com.app.liveweatherlite.loaders;

import android.location.Location;

import com.app.liveweatherlite.activities.MeteoActivity;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.util.sun.GeoLocation;

/**
 * Loads the weather of the city nearest to the device's location for Home, and keeps that city
 * as the last known one.
 */
public class MeteoHomeLoader extends MeteoLoader<Location, Meteo> {

    private MeteoActivity activity;

    public MeteoHomeLoader(MeteoActivity activity) {
        super(activity.getApplicationContext());
        this.activity = activity;
    }

    @Override
    Meteo load(Location[] locations) throws Exception {
        // Only the first Location is used. The null name makes WeatherClient query by coordinates
        // and name the result after the service's city and country.
        return client.getMeteoForLocation(new GeoLocation(null, locations[0].getLatitude(), locations[0].getLongitude()));
    }

    @Override
    void showProgressBar() {
        activity.showProgressBar();
    }

    @Override
    void hideProgressBar() {
        activity.hideProgressBar();
    }

    @Override
    void displayToastError(Exception e) {
        activity.displayToastError(e);
    }

    @Override
    void display(Meteo meteo) {
        // A 404 gives a Meteo in error with no location, so nothing is saved for it. A successful
        // answer is saved as name;latitude;longitude, which Util.getLastKnownCity reads back.
        if (meteo.getLocation() != null) {
            Util.saveLastKnownCity(activity.getApplicationContext(), meteo.getLocation());
        }
        activity.displayMeteo(meteo);
    }
}
