/*
 * Robolectric test that starts the home activity against a local weather service and a fixed GPS
 * position, then prints the city, temperature, condition and each forecast column. It accepts the
 * first dialog, runs the main looper until the city text fills in, and only prints the values
 * without asserting them.
 */
package com.app.liveweatherlite;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.liveweatherlite.activities.MeteoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * The start (README): opens the launcher with the weather service stand-in and a device location,
 * dismisses the first-start dialog, and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHome {

    @Test
    public void start() throws Exception {
        TestSupport.startWeatherService();
        // The fix is given before the activity is set up.
        TestSupport.setDeviceLocation(48.8566, 2.3522);
        final Activity home = Robolectric.buildActivity(MeteoActivity.class).setup().get();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        final TextView city = (TextView) home.findViewById(R.id.city);
        // Background loads post their results to the main looper, so the test idles it until the
        // city shows or 15 seconds pass.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return city.getText().length() > 0;
            }
        });
        System.out.println("City: " + city.getText());
        System.out.println("Temperature: " + ((TextView) home.findViewById(R.id.temperature)).getText());
        System.out.println("Condition: " + ((TextView) home.findViewById(R.id.condition)).getText());
        ViewGroup days = (ViewGroup) home.findViewById(R.id.forecasts);
        for (int i = 0; i < days.getChildCount(); i++) {
            System.out.println("Forecast: " + texts(days.getChildAt(i)));
        }
    }

    /**
     * Joins the texts of a view tree depth first, each followed by a space, and skips views that
     * are not TextViews, e.g. a column with day, icon, high and low gives "Monday 21° 12° ".
     */
    private static String texts(android.view.View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
