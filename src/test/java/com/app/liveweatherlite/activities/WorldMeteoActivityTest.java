/*
 * Checks where WorldMeteoActivity's buttons lead: four start a screen directly, and the continent
 * and country buttons open a list dialog whose chosen entry starts MapCountryActivity. pick taps a
 * button, prepares the newest dialog, clicks the entry whose adapter item equals the given name
 * and returns the next started intent, which assertMap then checks for the map's drawable, array
 * and name resources.
 */
package com.app.liveweatherlite.activities;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.app.liveweatherlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorldMeteoActivityTest {

    // The six buttons open the list, world map, history, help and a continent or country map
    @Test
    public void buttonsOpenScreensAndMaps() {
        WorldMeteoActivity activity = Robolectric.buildActivity(WorldMeteoActivity.class).setup().get();
        int[] ids = { R.id.listCities, R.id.worldMap, R.id.history, R.id.help };
        Class<?>[] screens = { ListCitiesActivity.class, MapWorldActivity.class, HistoryActivity.class, HelpActivity.class };
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            // Each click's intent is taken at once, so the i-th button is matched against the i-th
            // screen class.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertMap(pick(activity, R.id.continentMap, WorldMeteoActivity.DIALOG_LIST_CONTINENT_ID, "Europe"),
                R.drawable.map_europa, R.array.europa, R.string.map_europa);
        assertMap(pick(activity, R.id.countryMap, WorldMeteoActivity.DIALOG_LIST_COUNTRY_ID, "France"),
                R.drawable.map_france, R.array.france, R.string.map_france);
    }

    private static Intent pick(WorldMeteoActivity activity, int button, int dialogId, String name) {
        activity.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // onPrepareDialog is called by hand with the dialog's id so the activity fills the list
        // before it is searched; the bundle is null.
        activity.onPrepareDialog(dialogId, dialog, null);
        ListView list = (ListView) dialog.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are compared as strings with the shown name; when none matches, no
            // click happens.
            if (name.equals(list.getAdapter().getItem(i))) {
                // No row view is passed, and the position doubles as the item id.
                list.performItemClick(null, i, i);
            }
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertMap(Intent intent, int drawable, int array, int name) {
        assertEquals(MapCountryActivity.class.getName(), intent.getComponent().getClassName());
        // An extra missing from the intent reads as 0, which never equals a generated resource id.
        assertEquals(drawable, intent.getIntExtra("countryDrawable", 0));
        assertEquals(array, intent.getIntExtra("arrayCountry", 0));
        assertEquals(name, intent.getIntExtra("nameCountry", 0));
    }
}
