/*
 * Exercises WeatherClient over HTTP. One test starts the local weather service through TestSupport
 * and checks what getMeteoForCity parses from its current-conditions and forecast answers. The
 * other builds OfflineListCities, which swaps only the weather_service_url string by wrapping the
 * application context's Resources, points it at a port where nothing listens and waits for the
 * error toast. The port travels through the static closedPort, which the test sets before the
 * activity is built.
 */
package com.app.liveweatherlite.loaders;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.TestSupport;
import com.app.liveweatherlite.activities.ListCitiesActivity;
import com.app.liveweatherlite.model.ForecastConditions;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WeatherClientTest {

    // Rule: a known city's answers parsed into current conditions, forecast days of 3-hour steps and sun times.
    @Test
    public void parsesKnownCity() throws Exception {
        TestSupport.startWeatherService();
        Meteo meteo = new WeatherClient(RuntimeEnvironment.getApplication()).getMeteoForCity("Paris,FR");
        assertTrue(!meteo.isCityInError());
        assertEquals("Paris,FR", meteo.getCity());
        // The tolerance of 0.01 allows for the rounding of the coordinate in the answer.
        assertEquals(48.857, meteo.getLocation().getLatitude(), 0.01);
        // The service sends icons as two digits followed by d or n, depending on whether the time
        // falls between sunrise and sunset.
        assertTrue(meteo.getCurrentConditions().getIcon().matches("\\d\\d[dn]"));
        assertTrue(meteo.getCurrentConditions().getHumidity().matches("\\d+%"));
        int steps = 0;
        for (ForecastConditions day : meteo.getForecastConditionses()) {
            assertTrue(day.getIcon() != null);
            steps += day.getHoursForecasts().size();
        }
        // The forecast answer holds 40 three-hour steps, so the days together must contain all 40
        // whatever their grouping.
        assertEquals(40, steps);
        // 40 steps of 3 hours cover 120 hours, which touch at least 5 calendar days.
        assertTrue(meteo.getForecastConditionses().size() >= 5);
        // For Paris's latitude the sun rises and sets every day, so sunrise precedes sunset.
        assertTrue(meteo.getSunrise().before(meteo.getSunset()));
    }

    // Rule: a failed request (service unreachable) ends in the list screen's request_error toast.
    @Test
    public void failedRequestShowsErrorToast() throws Exception {
        // Port 0 lets the system choose a free port; closing the socket at once leaves a port
        // where nothing listens, so the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        closedPort = socket.getLocalPort();
        socket.close();
        // The saved city gives the list screen something to request when it starts.
        Util.addCityInDB(RuntimeEnvironment.getApplication(), "Paris,FR");
        final ListCitiesActivity activity = Robolectric.buildActivity(OfflineListCities.class).setup().get();
        // Both parts are awaited: the toast text and the hidden progress bar, which together mean
        // the failed load has finished.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.request_error).equals(ShadowToast.getTextOfLatestToast())
                        && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
    }

    /**
     * Static because Robolectric creates the activity from its class, so the port can't be handed
     * to a constructor.
     */
    private static int closedPort;

    /** The list screen whose service address points at a closed port. */
    public static class OfflineListCities extends ListCitiesActivity {
        @Override
        public Context getApplicationContext() {
            // Only the application context is wrapped, so the override applies where the screen
            // reads the URL through getApplicationContext().
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public Resources getResources() {
                    Resources r = super.getResources();
                    return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                        @Override
                        public String getString(int id) {
                            // Every other string id falls through to the real resources; the path
                            // matches the one the local service serves.
                            return id == R.string.weather_service_url ? "http://localhost:" + closedPort + "/data/2.5/" : super.getString(id);
                        }
                    };
                }
            };
        }
    }
}
