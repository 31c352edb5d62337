package com.app.liveweatherlite.loaders;

import android.content.Context;
import android.os.AsyncTask;

import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.Util;

/**
 * Fetches weather off the main thread while the screen's progress bar shows. A failed request
 * stops the load and reaches the screen's error toast; a finished load clears
 * Util.FORCE_REFRESH_CACHE.
 */
abstract class MeteoLoader<Params, Result> extends AsyncTask<Params, Meteo, Result> {

    protected final WeatherClient client;
    private Exception exception;

    MeteoLoader(Context context) {
        client = new WeatherClient(context);
    }

    abstract Result load(Params[] params) throws Exception;

    abstract void showProgressBar();

    abstract void hideProgressBar();

    abstract void displayToastError(Exception e);

    /** Hands the result to the screen; loads that publish as they go have none. */
    void display(Result result) {
    }

    @Override
    protected void onPreExecute() {
        showProgressBar();
    }

    @Override
    protected Result doInBackground(Params... params) {
        try {
            return load(params);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        hideProgressBar();
        Util.FORCE_REFRESH_CACHE = false;
        if (exception != null) {
            displayToastError(exception);
        } else {
            display(result);
        }
    }
}
