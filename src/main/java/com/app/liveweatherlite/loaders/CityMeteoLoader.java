package com.app.liveweatherlite.loaders;

import android.os.AsyncTask;

import com.app.liveweatherlite.activities.MeteoActivity;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.util.sun.GeoLocation;

/**
 * Loads the weather of a city for Home: by its name when it has one, else by its coordinates.
 */
public class CityMeteoLoader extends AsyncTask<GeoLocation, Void, Meteo> {

    private MeteoActivity activity;
    private WeatherClient client;
    private Exception exception;

    public CityMeteoLoader(MeteoActivity activity) {
        this.activity = activity;
        client = new WeatherClient(activity.getApplicationContext());
    }

    @Override
    protected void onPreExecute() {
        activity.showProgressBar();
    }

    @Override
    protected Meteo doInBackground(GeoLocation... locations) {
        try {
            GeoLocation location = locations[0];
            return location.getName() != null ? client.getMeteoForCity(location.getName())
                    : client.getMeteoForLocation(location);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Meteo meteo) {
        activity.hideProgressBar();
        Util.FORCE_REFRESH_CACHE = false;
        if (exception != null) {
            activity.displayToastError(exception);
        } else {
            activity.displayMeteo(meteo);
        }
    }
}
