package com.app.liveweatherlite.loaders;

import android.location.Location;
import android.os.AsyncTask;

import com.app.liveweatherlite.activities.MeteoActivity;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.util.sun.GeoLocation;

/**
 * Loads the weather of the city nearest to the device's location for Home, and keeps that city
 * as the last known one.
 */
public class MeteoHomeLoader extends AsyncTask<Location, Void, Meteo> {

    private MeteoActivity activity;
    private WeatherClient client;
    private Exception exception;

    public MeteoHomeLoader(MeteoActivity activity) {
        this.activity = activity;
        client = new WeatherClient(activity.getApplicationContext());
    }

    @Override
    protected void onPreExecute() {
        activity.showProgressBar();
    }

    @Override
    protected Meteo doInBackground(Location... locations) {
        try {
            return client.getMeteoForLocation(new GeoLocation(null, locations[0].getLatitude(), locations[0].getLongitude()));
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
            if (meteo.getLocation() != null) {
                Util.saveLastKnownCity(activity.getApplicationContext(), meteo.getLocation());
            }
            activity.displayMeteo(meteo);
        }
    }
}
