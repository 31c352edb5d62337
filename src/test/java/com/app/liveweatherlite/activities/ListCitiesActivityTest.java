/*
 * Tests the saved-cities list screen against the weather service that TestSupport starts before
 * each test. open stores the given cities in the database first and only then builds the activity,
 * so the first load sees them. Loading is asynchronous: checks go through waitRows, which idles
 * until the adapter count and the laid-out rows both match and the progress bar is gone. Row texts
 * are read from child views, which exist only after layout.
 */
package com.app.liveweatherlite.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListCitiesActivityTest {

    /**
     * The application context, used both for the city database helpers and for the expected
     * strings.
     */
    private Context app = RuntimeEnvironment.getApplication();
    private ListCitiesActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.startWeatherService();
    }

    private void open(String... cities) {
        for (String city : cities) {
            Util.addCityInDB(app, city);
        }
        activity = Robolectric.buildActivity(ListCitiesActivity.class).setup().get();
        list = activity.getListView();
    }

    /** Waits for the load to end (progress bar hidden) with the given number of rows shown. */
    private void waitRows(final int rows) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both counts are required because text() reads child views, and those can lag
                // behind the adapter's count.
                return list.getCount() == rows && list.getChildCount() == rows
                        && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
    }

    /**
     * Reads a text view inside the row laid out at position row, so call it only after waitRows.
     */
    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    // Saved cities listed with their weather; refresh within the cache window sends no request.
    @Test
    public void listsSavedCitiesAndRefreshIsCached() throws Exception {
        open("Paris,FR", "London,GB");
        waitRows(2);
        assertEquals("Paris,FR", text(0, R.id.city));
        assertEquals("London,GB", text(1, R.id.city));
        // An optionally negative whole number followed by a degree sign, such as -3° or 12°.
        assertTrue(text(1, R.id.temp).matches("-?\\d+\u00b0"));
        // The third city is stored only after the load. Ending the refresh with two rows shows
        // that the refresh did not pick it up.
        Util.addCityInDB(app, "Lyon,FR");
        shadowOf(activity).clickMenuItem(R.id.listCities);
        // The progress bar is visible right after the menu click, before any idling.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        waitRows(2);
    }

    // An empty list gives the empty_list_city toast.
    @Test
    public void emptyListToast() {
        open();
        assertEquals(app.getString(R.string.empty_list_city), ShadowToast.getTextOfLatestToast());
    }

    // Typed city added (blank ignored, unknown city: precise name toast), then a suggestion.
    @Test
    public void addsTypedAndSuggestedCities() throws Exception {
        open();
        final AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(R.id.city_to_add);
        View add = activity.findViewById(R.id.add_city_btn);
        // Three spaces count as blank, so the add stores nothing.
        field.setText("   ");
        add.performClick();
        assertEquals(Collections.<String>emptyList(), Util.getCitiesFromDB(app));
        field.setText("london");
        add.performClick();
        waitRows(1);
        // The typed "london" is stored and shown capitalized as "London".
        assertEquals("London", text(0, R.id.city));
        // A successful add empties the field.
        assertEquals("", field.getText().toString());
        // The unknown city is still stored, as the final database check shows. Its toast is the
        // precise_name_city text with #city# replaced by "Atlantis", and the list keeps one row.
        field.setText("atlantis");
        add.performClick();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.precise_name_city).replace("#city#", "Atlantis").equals(ShadowToast.getTextOfLatestToast());
            }
        });
        waitRows(1);

        // "Lyo" yields one suggestion. The drop-down is then reached through Robolectric's latest
        // list popup.
        field.setText("Lyo");
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field.getAdapter().getCount() == 1;
            }
        });
        field.showDropDown();
        final ListView dropDown = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dropDown.getChildCount() == 1;
            }
        });
        // Clicking the suggestion adds the city without pressing the add button.
        dropDown.performItemClick(dropDown.getChildAt(0), 0, 0);
        waitRows(2);
        assertEquals("Lyon,FR", text(1, R.id.city));
        // The database keeps insertion order, and it includes the unknown Atlantis.
        assertEquals(Arrays.asList("London", "Atlantis", "Lyon,FR"), Util.getCitiesFromDB(app));
    }

    // Tap opens Home with the "meteo" extra; long press and lift only asks (starts nothing), then removes the city.
    @Test
    public void tapOpensCityAndLongPressRemovesIt() throws Exception {
        open("Paris,FR", "London,GB");
        waitRows(2);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeteoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Paris,FR", ((Meteo) started.getSerializableExtra("meteo")).getCity());

        View row = list.getChildAt(1);
        // Down and up on the second row one second apart form a long press. Idling the main looper
        // in between lets the press timeout fire.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, row.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The long press must not also count as a tap, so no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.remove_city).replace("#city#", "London,GB"),
                ((TextView) dialog.findViewById(R.id.remove_msg)).getText().toString());
        Util.FORCE_REFRESH_CACHE = true; // a full reload starts, and none of its results has come yet
        // The removal below happens while this reload is pending, and the last wait lets the
        // reload finish.
        shadowOf(activity).clickMenuItem(R.id.listCities);
        dialog.findViewById(R.id.removeCity).performClick();
        // Confirming closes the dialog and removes the city from the adapter and the database at
        // once, with no idling.
        assertFalse(dialog.isShowing());
        assertEquals(1, list.getCount());
        assertEquals("Paris,FR", ((Meteo) list.getItemAtPosition(0)).getCity());
        assertEquals(Arrays.asList("Paris,FR"), Util.getCitiesFromDB(app));
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
    }
}
