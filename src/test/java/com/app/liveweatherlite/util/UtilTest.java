package com.app.liveweatherlite.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.app.liveweatherlite.model.CurrentConditions;
import com.app.liveweatherlite.model.Meteo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private Context app = RuntimeEnvironment.getApplication();

    // Rule: saved cities kept in the order added, once each, removable, quotes allowed; found cities listed once.
    @Test
    public void savedCitiesStore() {
        for (String city : new String[] {"Paris,FR", "L'Aquila", "Paris,FR", "London,GB"}) {
            Util.addCityInDB(app, city);
        }
        assertEquals(Arrays.asList("Paris,FR", "L'Aquila", "London,GB"), Util.getCitiesFromDB(app));
        Util.removeCityInDB(app, "L'Aquila");
        assertEquals(Arrays.asList("Paris,FR", "London,GB"), Util.getCitiesFromDB(app));
        Util.addCityInList(app, "Paris,FR");
        Util.addCityInList(app, "Paris,FR");
        assertEquals(Collections.singleton("Paris,FR"),
                app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).getStringSet("foundCities", null));
    }

    // Rule: the out-of-date windows of the lists (10 min) and of a weather (30 min).
    @Test
    public void outOfDateWindows() throws Exception {
        long now = System.currentTimeMillis();
        assertTrue(Util.isLastUpdateOufOfDate(null));
        assertFalse(Util.isLastUpdateOufOfDate(new Date(now - 9 * 60000)));
        assertTrue(Util.isLastUpdateOufOfDate(new Date(now - 11 * 60000)));
        Meteo meteo = new Meteo("Paris,FR");
        assertFalse(meteo.isOutOfDate());
        Field fetchTime = Meteo.class.getDeclaredField("fetchTime");
        fetchTime.setAccessible(true);
        fetchTime.setLong(meteo, now - 31 * 60000);
        assertTrue(meteo.isOutOfDate());
    }

    // Rule: temperatures in the temp_unit unit (C by default, F), rounded, with or without unit, in the models too.
    @Test
    public void temperatureUnits() {
        CurrentConditions conditions = new CurrentConditions(new Date(), 21.4, "clear sky", "01d", 60, 1013, 3, 0);
        assertEquals("21\u00b0", Util.getTemperatureInPreferredUnit(app, "21.4\u00b0", false));
        assertEquals("21\u00b0C", conditions.getTemperatureInPreferredUnitWithUnit(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("temp_unit", "F").commit();
        assertEquals("70\u00b0", Util.getTemperatureInPreferredUnit(app, "21", false));
        assertEquals("-4\u00b0F", Util.getTemperatureInPreferredUnit(app, "-20", true));
        assertEquals("71\u00b0", conditions.getTemperatureInPreferredUnit(app));
    }
}
