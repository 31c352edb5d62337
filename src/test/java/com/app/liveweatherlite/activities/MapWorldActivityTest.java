/*
 * Tests the world map screen against the weather service started before each test. Cities are
 * stored with Util.addCityInDB, and the map draws one text per saved city once it has loaded them.
 * waitForCities idles until that count is reached and the progress bar is hidden, then returns the
 * map view so a test can tap it or read what it drew.
 */
package com.app.liveweatherlite.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.TestSupport;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapWorldActivityTest {
    /**
     * The application context, used to read and write the city database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startWeatherService();
    }

    // The saved cities' weather is drawn on the world map, a tap on a city opens it on Home
    @Test
    public void savedCityShownAndTapOpensHome() throws Exception {
        // London is stored before the activity is built, so the first load includes it.
        Util.addCityInDB(context, "London,GB");
        MapWorldActivity activity = Robolectric.buildActivity(MapWorldActivity.class).setup().get();
        View map = waitForCities(activity, 1);
        assertTrue(TestSupport.drawnTexts(map).get(0).endsWith("\u00b0"));
        // A tap at London's latitude and longitude hits its marker, which starts Home with that
        // city.
        TestSupport.tapWorld(map, 51.507, -0.128);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeteoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("London,GB", ((Meteo) intent.getSerializableExtra("meteo")).getCity());
    }

    // Add-city dialog with world_cities suggestions stores the city and shows it; refresh loads all saved cities
    @Test
    public void addCityThenRefresh() throws Exception {
        MapWorldActivity activity = Robolectric.buildActivity(MapWorldActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.addMenu));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final AutoCompleteTextView input = (AutoCompleteTextView) dialog.findViewById(R.id.commentText);
        // "tok" yields a single suggestion. Its text is set in the field in place of a drop-down
        // click, and then OK is pressed.
        input.setText("tok");
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return input.getAdapter().getCount() == 1;
            }
        });
        input.setText((String) input.getAdapter().getItem(0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the OK handler's work is done before the database is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The stored name is the suggestion's full form, including the country code.
        assertTrue(Util.getCitiesFromDB(context).contains("Tokyo,JP"));
        waitForCities(activity, 1);
        // Paris is written straight to the database, and only the refresh item makes the map draw
        // both cities.
        Util.addCityInDB(context, "Paris,FR");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refreshMapWorld));
        waitForCities(activity, 2);
    }

    /**
     * Polls through TestSupport.idleUntil. The count and the hidden progress bar must both hold,
     * and the map view is returned for later taps.
     */
    private static View waitForCities(final MapWorldActivity activity, final int count) throws Exception {
        final View map = activity.findViewById(R.id.mapWorld);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.drawnTexts(map).size() == count
                        && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
        return map;
    }
}
