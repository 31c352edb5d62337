/*
 * Checks the ad helpers from the outside. The first test builds each screen and expects an AdView
 * as the first child of its adView container, then joins the log lines written under the tag
 * Tracker, where the analytics stub logs each hit with the screen name last, and looks for each
 * screen's name. The second test drives UtilAds' action counter through init, incCounter and
 * mustBeDisplayed.
 */
package com.app.liveweatherlite.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.activities.AverageTempsActivity;
import com.app.liveweatherlite.activities.HelpActivity;
import com.app.liveweatherlite.activities.HistoryActivity;
import com.app.liveweatherlite.activities.ListCitiesActivity;
import com.app.liveweatherlite.activities.MeteoActivity;
import com.app.liveweatherlite.activities.PreferencesActivity;
import com.app.liveweatherlite.activities.WorldMeteoActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilAdsTest {

    // Each screen with a banner container shows the banner; screens send their screen view to the tracker.
    @Test
    public void bannersAndScreenViews() {
        Class<?>[] screens = { MeteoActivity.class, ListCitiesActivity.class, WorldMeteoActivity.class,
                HistoryActivity.class, HelpActivity.class, PreferencesActivity.class };
        for (Class<?> screen : screens) {
            // asSubclass turns the Class<?> into an Activity type that buildActivity accepts.
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            ViewGroup container = (ViewGroup) activity.findViewById(R.id.adView);
            // The simple class name is the failure message, so a failing screen is named.
            assertTrue(screen.getSimpleName(), container.getChildAt(0) instanceof AdView);
        }
        // AverageTempsActivity is built on its own because it starts from an intent holding a city
        // and 24 semicolon-separated values.
        Intent averages = new Intent(RuntimeEnvironment.getApplication(), AverageTempsActivity.class)
                .putExtra("#city#", "Paris").putExtra("RawData", "1;2;3;4;5;6;7;8;9;10;11;12;1;2;3;4;5;6;7;8;9;10;11;12");
        Robolectric.buildActivity(AverageTempsActivity.class, averages).setup();
        String logs = "";
        // The log holds the hits of every screen built above, one per line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            logs += item.msg + "\n";
        }
        for (String name : new String[] { "Meteo4", "WorldMeteo4", "History4", "Help4", "Preferences4", "AverageTemps4" }) {
            // The leading space makes the match exact: " Meteo4\n" is not found inside "
            // WorldMeteo4\n", while "Meteo4\n" alone would be.
            assertTrue(name, logs.contains(" " + name + "\n"));
        }
    }

    // Rule: an interstitial is due after ACTIONS_PER_AD actions, not before; init keeps the count unless renewed.
    @Test
    public void interstitialCounter() {
        Context context = RuntimeEnvironment.getApplication();
        // With ACTIONS_PER_AD equal to N, the loop makes N - 1 increments, one short of due; the
        // next increment reaches N, init(false) keeps that count so an ad is due, and init(true)
        // renews it so none is.
        UtilAds.init(context, true);
        for (int i = 1; i < UtilAds.ACTIONS_PER_AD; i++) {
            UtilAds.incCounter(context);
        }
        assertFalse(UtilAds.mustBeDisplayed(context));
        UtilAds.incCounter(context);
        UtilAds.init(context, false);
        assertTrue(UtilAds.mustBeDisplayed(context));
        UtilAds.init(context, true);
        assertFalse(UtilAds.mustBeDisplayed(context));
    }
}
