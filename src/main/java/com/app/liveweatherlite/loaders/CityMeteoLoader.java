/*
 * Fetches one city's weather for a MeteoActivity: load runs on the worker thread, while the
 * progress, error and result hooks forward to that activity on the main thread.
 */
package com.app.liveweatherlite.loaders;

import com.app.liveweatherlite.activities.MeteoActivity;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.sun.GeoLocation;

/**
 * Loads the weather of a city for Home: by its name when it has one, else by its coordinates.
 */
public class CityMeteoLoader extends MeteoLoader<GeoLocation, Meteo> {

    private MeteoActivity activity;

    public CityMeteoLoader(MeteoActivity activity) {
        super(activity.getApplicationContext());
        this.activity = activity;
    }

    @Override
    Meteo load(GeoLocation[] locations) throws Exception {
        // Only the first location is read. One with a name is queried by that name, and the answer
        // keeps the name. A nameless one is queried by latitude and longitude.
        GeoLocation location = locations[0];
        return location.getName() != null ? client.getMeteoForCity(location.getName())
                : client.getMeteoForLocation(location);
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
        activity.displayMeteo(meteo);
    }
}
