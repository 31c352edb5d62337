package com.app.liveweatherlite.loaders;

import android.os.AsyncTask;

import com.app.liveweatherlite.activities.MapWorldActivity;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.Util;

/**
 * Loads the weather of cities, handing each one to the world map as it arrives. The first
 * failed request stops the load.
 */
public class WorldMapCityMeteoLoader extends AsyncTask<String, Meteo, Void> {

    private MapWorldActivity activity;
    private WeatherClient client;
    private Exception exception;

    public WorldMapCityMeteoLoader(MapWorldActivity activity) {
        this.activity = activity;
        client = new WeatherClient(activity.getApplicationContext());
    }

    @Override
    protected void onPreExecute() {
        activity.showProgressBar();
    }

    @Override
    protected Void doInBackground(String... cities) {
        try {
            for (String city : cities) {
                publishProgress(client.getMeteoForCity(city));
            }
        } catch (Exception e) {
            exception = e;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Meteo... meteos) {
        activity.publishMeteo(meteos);
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.hideProgressBar();
        Util.FORCE_REFRESH_CACHE = false;
        if (exception != null) {
            activity.displayToastError(exception);
        }
    }
}
