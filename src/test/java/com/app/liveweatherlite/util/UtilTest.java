package com.app.liveweatherlite.util;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private Context app = RuntimeEnvironment.getApplication();

    // Rule: saved cities kept in the order added, once each, quotes allowed; found cities listed once.
    @Test
    public void savedCitiesStore() {
        for (String city : new String[] {"Paris,FR", "L'Aquila", "Paris,FR", "London,GB"}) {
            Util.addCityInDB(app, city);
        }
        assertEquals(Arrays.asList("Paris,FR", "L'Aquila", "London,GB"), Util.getCitiesFromDB(app));
        Util.addCityInList(app, "Paris,FR");
        Util.addCityInList(app, "Paris,FR");
        assertEquals(Collections.singleton("Paris,FR"),
                app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).getStringSet("foundCities", null));
    }

    // Rule: the lists' out-of-date window (10 min), overridden by a forced refresh.
    @Test
    public void outOfDateWindows() {
        long now = System.currentTimeMillis();
        assertFalse(Util.isLastUpdateOutOfDate(new Date(now - 9 * 60000)));
        assertTrue(Util.isLastUpdateOutOfDate(new Date(now - 11 * 60000)));
        Util.FORCE_REFRESH_CACHE = true;
        try {
            assertTrue(Util.isLastUpdateOutOfDate(new Date(now)));
        } finally {
            Util.FORCE_REFRESH_CACHE = false;
        }
    }

    // Rule: temperatures in the temp_unit unit (C by default, F), rounded, with or without unit.
    @Test
    public void temperatureUnits() {
        assertEquals("21\u00b0", Util.getTemperatureInPreferredUnit(app, "21.4\u00b0", false));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("temp_unit", "F").commit();
        assertEquals("-4\u00b0F", Util.getTemperatureInPreferredUnit(app, "-20", true));
    }
}
