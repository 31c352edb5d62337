package com.app.liveweatherlite.loaders;

import com.app.liveweatherlite.activities.ListCitiesActivity;
import com.app.liveweatherlite.model.Meteo;

/**
 * Loads the weather of cities, handing each one to the list as it arrives. The first
 * failed request stops the load.
 */
public class CitiesMeteoLoader extends MeteoLoader<String, Void> {

    private ListCitiesActivity activity;

    public CitiesMeteoLoader(ListCitiesActivity activity) {
        super(activity.getApplicationContext());
        this.activity = activity;
    }

    @Override
    Void load(String[] cities) throws Exception {
        for (String city : cities) {
            publishProgress(client.getMeteoForCity(city));
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Meteo... meteos) {
        activity.publishMeteo(meteos);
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
}
