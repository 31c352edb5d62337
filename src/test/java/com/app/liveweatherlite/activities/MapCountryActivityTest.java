/*
 * Exercises the country map screen, which receives its map drawable, its city array and its title
 * string as int resource ids in the intent. A single test runs the menu modes in order on one
 * activity. Loads are detected through the progress bar, and the map's drawn texts are read with
 * TestSupport. The temperature unit is switched to F just before the tap, so the city dialog shows
 * Fahrenheit.
 */
package com.app.liveweatherlite.activities;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.TestSupport;
import com.app.liveweatherlite.model.Meteo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapCountryActivityTest {

    // The map's cities' weather, the menu switches icons / wind / temperatures, a tap shows the city, details open Home
    @Test
    public void countryMapModesAndCityDialog() throws Exception {
        TestSupport.startWeatherService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapCountryActivity.class)
                .putExtra("countryDrawable", R.drawable.map_france).putExtra("arrayCountry", R.array.france)
                .putExtra("nameCountry", R.string.map_france);
        final MapCountryActivity activity = Robolectric.buildActivity(MapCountryActivity.class, intent).setup().get();
        // The title is taken from the nameCountry string resource.
        assertEquals("France", activity.getTitle().toString());
        final View map = activity.findViewById(R.id.mapCountry);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.showTempCountry));
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Temperature mode draws one text per city of this array, five in all, and each
                // ends with a degree sign.
                return TestSupport.drawnTexts(map).size() == 5 && loaded(activity);
            }
        });
        assertTrue(TestSupport.drawnTexts(map).get(0).endsWith("\u00b0"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.showWindCountry));
        // Wind mode draws ten texts, twice the temperature count, and the one at index 1 carries a
        // km/h speed.
        assertTrue(TestSupport.drawnTexts(map).size() == 10 && TestSupport.drawnTexts(map).get(1).endsWith("km/h"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.showMeteoCountry));
        // The icon mode draws no text at all.
        assertEquals(0, TestSupport.drawnTexts(map).size());
        // A refresh shows the progress bar at once, and the wait below lasts until it hides again.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refreshMapCountry));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loaded(activity);
            }
        });

        // The unit is written with commit so it is in place before the tap builds the dialog.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("temp_unit", "F").commit();
        // Taps the fractional point (0.55, 0.28) of the map_france drawable, where the Paris
        // marker is hit.
        TestSupport.tap(map, R.drawable.map_france, 0.55f, 0.28f);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Paris,FR", ((TextView) dialog.findViewById(R.id.city)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.temp)).getText().toString().endsWith("\u00b0F"));
        dialog.findViewById(R.id.showDetails).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeteoActivity.class.getName(), started.getComponent().getClassName());
        // The details button starts Home with the tapped city's Meteo as the "meteo" extra.
        assertEquals("Paris,FR", ((Meteo) started.getSerializableExtra("meteo")).getCity());
    }

    /**
     * A load counts as finished once the progress bar is gone.
     */
    private static boolean loaded(MapCountryActivity activity) {
        return activity.findViewById(R.id.progressBar).getVisibility() == View.GONE;
    }
}
