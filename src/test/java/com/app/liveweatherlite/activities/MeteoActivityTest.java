/*
 * Tests the home weather screen against the weather service TestSupport starts before each test,
 * with the first-run flag already set to false in localPreferences unless a test clears it again.
 * home builds the activity with an optional meteo extra and keeps its controller for later
 * lifecycle steps. held reads the weather the activity keeps through onSaveInstanceState,
 * shownCities records each city name set on screen, and waitCity idles until a given name shows.
 * tearDown resets the static forced-refresh flag and clears the rating preferences, then calls
 * AppRater.onStart, so the next test starts from cleared rating state.
 */
package com.app.liveweatherlite.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.liveweatherlite.R;
import com.app.liveweatherlite.TestSupport;
import com.app.liveweatherlite.loaders.WeatherClient;
import com.app.liveweatherlite.model.CurrentConditions;
import com.app.liveweatherlite.model.ForecastConditions;
import com.app.liveweatherlite.model.Meteo;
import com.app.liveweatherlite.util.AppRater;
import com.app.liveweatherlite.util.Util;
import com.app.liveweatherlite.util.UtilIcons;
import com.app.liveweatherlite.util.UtilTTS;
import com.app.liveweatherlite.util.sun.GeoLocation;
import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeteoActivityTest {

    /**
     * The rating preferences file, and below it the launch counter key inside that file.
     */
    private static final String RATER = "AppRaterLiveWeather";
    private static final String LAUNCHES = "LiveWeather_launch_times";
    private Context ctx;
    /**
     * Kept by home so a test can later pause and resume the same activity.
     */
    private ActivityController<MeteoActivity> controller;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.startWeatherService();
        // Marks the first run as done, so tests that do not clear the preferences skip the consent
        // dialog.
        prefs().edit().putBoolean(MeteoActivity.IS_FIRST_RUN, false).commit();
    }

    @After
    public void tearDown() {
        // A static flag that can outlive a test, so it is reset here to stop it forcing reloads in
        // the next test.
        Util.FORCE_REFRESH_CACHE = false;
        ctx.getSharedPreferences(RATER, 0).edit().clear().commit();
        AppRater.onStart(ctx);
    }

    // Jobs 1-2: consent on first start (Play services' failure already loads the location here), OK stores it and shows
    // the weather of the device's location, its city kept as last known
    @Test
    public void firstStartShowsLocationWeather() throws Exception {
        // Clearing localPreferences makes this a first start again.
        prefs().edit().clear().commit();
        TestSupport.setDeviceLocation(52.52, 13.405);
        MeteoActivity a = Robolectric.buildActivity(MeteoActivity.class).setup().get();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.msg_cookies), d.getContentView().getText().toString());
        waitCity(a, "Berlin");
        // Recording starts only after Berlin has first appeared, so the check below proves that OK
        // shows it again.
        List<String> shown = shownCities(a);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean(MeteoActivity.IS_FIRST_RUN, true));
        assertTrue(shown.contains("Berlin"));
        Meteo m = held(a);
        CurrentConditions c = m.getCurrentConditions();
        // Expected texts, paired by index with the ids below. Several of them carry a trailing
        // space that the screen must show too.
        String[] texts = {c.getTemperatureInPreferredUnitWithUnit(a), c.getCondition() + " ", c.getHumidity() + " ",
                c.constructWindCondition() + " ", c.getPressure() + " ", c.getDewpointInPreferredUnit(a) + " ",
                m.getCurrentDateFormatted(), Util.SUN_HOURS_FORMATTER.format(m.getSunrise()),
                Util.SUN_HOURS_FORMATTER.format(m.getSunset())};
        int[] ids = {R.id.temperature, R.id.condition, R.id.humidity, R.id.wind, R.id.pressure, R.id.dewpoint,
                R.id.day_date, R.id.sunrise, R.id.sunset};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], text(a, ids[i]));
        }
        ImageView icon = (ImageView) a.findViewById(R.id.img);
        // The image must be created from the resource that UtilIcons maps the condition's icon
        // code to.
        assertEquals((int) UtilIcons.icon(c.getIcon()), shadowOf(icon.getDrawable()).getCreatedFromResId());
        ViewGroup days = (ViewGroup) a.findViewById(R.id.forecasts);
        // The forecast row has one child per forecast day, and the first child's first view holds
        // the capitalized long weekday.
        assertEquals(m.getForecastConditionses().size(), days.getChildCount());
        assertEquals(Util.capitalize(m.getForecastConditionses().get(0).getDayOfWeekLong()),
                text(((ViewGroup) days.getChildAt(0)).getChildAt(0)));
        // The last known city keeps its country suffix, although the screen shows only "Berlin".
        assertEquals("Berlin,DE", Util.getLastKnownCity(ctx).getName());
    }

    // A fresh "meteo" extra is shown as is; out of date or after a unit change it is reloaded
    @Test
    public void meteoExtra() throws Exception {
        // Fetched straight from the test service, so it is fresh and is shown without a load.
        Meteo m = meteo("Tokyo,JP");
        MeteoActivity a = home(m);
        assertEquals("Tokyo", text(a, R.id.city));
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        a.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING)); // must not replace it
        assertEquals("Tokyo", text(a, R.id.city));
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        // With the flag on, even a fresh extra is reloaded, and the reload turns the flag off
        // again.
        Util.FORCE_REFRESH_CACHE = true;
        waitReload(home(m));
        assertFalse(Util.FORCE_REFRESH_CACHE);
        // Sets fetchTime through reflection to (OUT_OF_DATE_MINUTES + 1) × 60000 ms before now.
        // That is one minute past the limit, so the extra counts as out of date.
        Field fetchTime = Meteo.class.getDeclaredField("fetchTime");
        fetchTime.setAccessible(true);
        fetchTime.setLong(m, System.currentTimeMillis() - (Meteo.OUT_OF_DATE_MINUTES + 1) * 60000L);
        waitReload(home(m));
    }

    // Menu location (providers off: settings dialog; no provider: toast), last known city, refresh city
    @Test
    public void menuRefreshes() throws Exception {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // All three providers are off, so after the 1.5 s wait the location item ends in the
        // enable-location dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        prefs().edit().clear().commit(); // first start: only Play services' failure loads, once
        MeteoActivity a = home(null);
        shadowOf(a).clickMenuItem(R.id.location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.enable_gps_title), d.getTitleView().getText().toString());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // After the return from the settings screen, Home goes on loading and settles on Paris.
        controller.pause().resume(); // leaving for the settings and back
        waitCity(a, "Paris");
        // A saved last known city makes the returnCurrentCity item load Tokyo.
        Util.saveLastKnownCity(ctx, new GeoLocation("Tokyo,JP", 35.69, 139.692));
        shadowOf(a).clickMenuItem(R.id.returnCurrentCity);
        waitCity(a, "Tokyo");
        shadowOf(a).clickMenuItem(R.id.city);
        // While this refresh is still loading, a location request with no device location set
        // toasts location_failed.
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar).getVisibility());
        shadowOf(a).clickMenuItem(R.id.location);
        assertEquals(a.getString(R.string.location_failed), ShadowToast.getTextOfLatestToast());
        TestSupport.setDeviceLocation(52.52, 13.405);
        shadowOf(a).clickMenuItem(R.id.location);
        TestSupport.setDeviceLocation(52.52, 13.405);
        waitCity(a, "Berlin");
    }

    // Play services still connecting when the 1.5 s wait of "my location" ends: the platform location is asked for
    @Test
    public void locationWhilePlayServicesConnect() throws Exception {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled, so the platform location can answer the request made once the wait ends.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MeteoActivity a = home(null);
        final List<String> shown = shownCities(a);
        shadowOf(a).clickMenuItem(R.id.location);
        // Idling 1.5 s ends the wait while Play services are still connecting, because home never
        // idled the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The device location is set only after the request, and Berlin must show.
        TestSupport.setDeviceLocation(52.52, 13.405);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.contains("Berlin");
            }
        });
    }

    // A tap on a forecast day opens that day's hourly forecasts
    @Test
    public void forecastDayDialog() throws Exception {
        Meteo m = meteo("Tokyo,JP");
        MeteoActivity a = home(m);
        // Day index 1 matches the second child of the forecast row, which is tapped next.
        ForecastConditions f = m.getForecastConditionses().get(1);
        ((ViewGroup) a.findViewById(R.id.forecasts)).getChildAt(1).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(Util.capitalize(f.getDayOfWeekLong()), text(d.findViewById(R.id.day)));
        ListView list = (ListView) d.findViewById(R.id.list);
        assertEquals(f.getHoursForecasts().size(), list.getCount());
        // Builds row 0 straight from the adapter in order to read its hour text.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(f.getHoursForecasts().get(0).getHour(), text(row.findViewById(R.id.day)));
    }

    // Jobs 6-7: speak and share the weather shown; error toasts without weather
    @Test
    public void speakAndShare() throws Exception {
        MeteoActivity a = home(null);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Completes the speech engine's initialization by hand, so the speak item can speak.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(a).clickMenuItem(R.id.speak);
        // With no weather loaded yet, both speak and share give error toasts.
        assertEquals(a.getString(R.string.play_meteo_error), ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals(a.getString(R.string.share_error), ShadowToast.getTextOfLatestToast());
        waitCity(a, "Paris");
        Meteo m = held(a);
        shadowOf(a).clickMenuItem(R.id.speak);
        assertEquals(UtilTTS.formatTextMeteo(a, m), tts.getLastSpokenText());
        shadowOf(a).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing writes a PNG under liveweather/share on external storage and attaches it by file
        // URI. Decoding the file proves it is an image.
        File png = new File(Environment.getExternalStorageDirectory(), "liveweather/share/meteo.png");
        assertNotNull(BitmapFactory.decodeFile(png.getPath()));
        assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Weather in " + m.getCity(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(m.getCity()));
    }

    // Rating dialog at the 5th launch: rate opens the store and opts out, no opts out, later restarts the count
    @Test
    public void rateDialog() throws Exception {
        Meteo m = meteo("Tokyo,JP");
        SharedPreferences p = ctx.getSharedPreferences(RATER, 0);
        for (DialogAction b : new DialogAction[]{DialogAction.POSITIVE, DialogAction.NEGATIVE, DialogAction.NEUTRAL}) {
            // Each round clears the file and sets 4 launches, so this start counts as the 5th and
            // shows the dialog.
            p.edit().clear().putInt(LAUNCHES, 4).commit();
            home(m);
            MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals(ctx.getString(R.string.rate_title), d.getTitleView().getText().toString());
            d.getActionButton(b).performClick();
            // Positive and negative both opt out and leave the count at 5. Neutral does not opt
            // out and resets the count to 0.
            assertEquals(b != DialogAction.NEUTRAL, p.getBoolean("LiveWeather_opt_out", false));
            assertEquals(b == DialogAction.NEUTRAL ? 0 : 5, p.getInt(LAUNCHES, 0));
        }
        // Only the positive round opened the store, and it did so exactly once, through the
        // application context.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + ctx.getPackageName(), market.getDataString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // Rule: the rating dialog is due at 5 launches or 3 days after install, never after opting out
    @Test
    public void rateThresholds() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences p = ctx.getSharedPreferences(RATER, 0);
        // With 3 launches, below 5, no dialog is due.
        p.edit().putInt(LAUNCHES, 3).commit();
        AppRater.onStart(a);
        assertFalse(AppRater.showRateDialogIfNeeded(a));
        // One day is 86,400,000 ms.
        long day = 24 * 3600 * 1000L;
        // An install date one minute short of 3 days ago is not yet due.
        p.edit().clear().putLong("LiveWeather_install_date", System.currentTimeMillis() - 3 * day + 60000).commit();
        AppRater.onStart(a);
        assertFalse(AppRater.showRateDialogIfNeeded(a));
        // An install date exactly 3 days ago makes the dialog due.
        p.edit().putLong("LiveWeather_install_date", System.currentTimeMillis() - 3 * day).commit();
        AppRater.onStart(a);
        assertTrue(AppRater.showRateDialogIfNeeded(a));
        // Opting out blocks the dialog even though the install date is due.
        p.edit().putBoolean("LiveWeather_opt_out", true).commit();
        AppRater.onStart(a);
        assertFalse(AppRater.showRateDialogIfNeeded(a));
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("localPreferences", 0);
    }

    /** Home created, started and resumed; the main looper not idled yet, so Play services are still connecting. */
    private MeteoActivity home(Meteo m) {
        Intent intent = new Intent(ctx, MeteoActivity.class).putExtra("meteo", m);
        controller = Robolectric.buildActivity(MeteoActivity.class, intent).create().start().resume();
        return controller.get();
    }

    private Meteo meteo(String city) throws Exception {
        // Loads a city's weather through WeatherClient against the test service, without going
        // through the activity.
        return new WeatherClient(ctx).getMeteoForCity(city);
    }

    private static Meteo held(MeteoActivity a) {
        Bundle state = new Bundle();
        // Reads the Meteo the activity holds by asking it to save its state into a new Bundle.
        a.onSaveInstanceState(state);
        return (Meteo) state.getSerializable("meteo");
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static void waitCity(final Activity a, final String city) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(a, R.id.city).equals(city);
            }
        });
    }

    /** Every city name Home shows from now on. */
    private static List<String> shownCities(Activity a) {
        final List<String> shown = new ArrayList<String>();
        ((TextView) a.findViewById(R.id.city)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Records each text as it is set, empty texts included.
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        return shown;
    }

    /** Not shown as is, then shown once reloaded. */
    private static void waitReload(MeteoActivity a) throws Exception {
        // An empty city text proves the extra was not shown as is.
        assertEquals("", text(a, R.id.city));
        waitCity(a, "Tokyo");
    }
}
