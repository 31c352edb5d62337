/*
 * Checks the history screen's two routes. The hot and cold tiles start MapHistoryActivity with a
 * boolean MAP_HISTORY_TYPE extra. The average tile opens a city picker dialog, and a pick there
 * starts AverageTempsActivity. Each started intent is replayed into a newly built activity. The
 * TestSupport helpers then read back what that activity's custom view drew, or tap it at a
 * latitude and longitude.
 */
package com.app.liveweatherlite.activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    // Hot / cold open the records map; every hottest / coldest record is drawn and a tap shows one
    @Test
    public void recordsMapAndRecordDialog() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        history.findViewById(R.id.hotLayout).performClick();
        Intent hot = shadowOf(history).getNextStartedActivity();
        assertTrue(hot.getBooleanExtra("MAP_HISTORY_TYPE", false));
        // One drawn text for each entry of the hottest array means every hot record reached the
        // map.
        assertEquals(history.getResources().getStringArray(R.array.hottest).length, TestSupport.drawnTexts(map(hot)).size());
        history.findViewById(R.id.coldLayout).performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(MapHistoryActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("MAP_HISTORY_TYPE", true));

        View map = map(intent);
        List<String> texts = TestSupport.drawnTexts(map);
        assertEquals(history.getResources().getStringArray(R.array.coldest).length, texts.size());
        // The cold map must hold the cold record and not the hot one, which shows that the false
        // extra selects the coldest data.
        assertTrue(texts.contains("-89\u00b0C") && !texts.contains("57\u00b0C"));
        // A tap at these coordinates hits that record's marker and raises the dialog read below.
        TestSupport.tapWorld(map, -78.464, 106.837);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Vostok Station", text(dialog, R.id.city));
        assertEquals("-89\u00b0C", text(dialog, R.id.temp));
        // The trailing space is part of the shown text and must match exactly.
        assertEquals("World record, Antarctica ", text(dialog, R.id.details));
    }

    // The city picker filters by prefix, a pick opens the twelve months' chart of that city
    @Test
    public void averageTempsOfPickedCity() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        history.findViewById(R.id.averageLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Prepares the dialog by hand under id 343434, so its list and filter field are filled
        // before they are read.
        history.onPrepareDialog(343434, dialog, null);
        ListView list = (ListView) dialog.findViewById(R.id.list);
        assertEquals(history.getResources().getStringArray(R.array.averageTemps).length, list.getAdapter().getCount());
        ((EditText) dialog.findViewById(R.id.city_to_display)).setText("mo");
        // The prefix "mo" leaves a single row, and that row is the one clicked next.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals("Moscow", intent.getStringExtra("#city#"));

        AverageTempsActivity activity = Robolectric.buildActivity(AverageTempsActivity.class, intent).setup().get();
        assertEquals("Moscow", ((TextView) activity.findViewById(R.id.city)).getText().toString());
        List<String> texts = TestSupport.drawnTexts(activity.findViewById(R.id.averageTemps));
        // There are 36 texts, three per month for twelve months. January comes first, with two
        // temperatures around its name.
        assertEquals(36, texts.size());
        assertEquals(Arrays.asList("-4\u00b0", "Jan", "-9\u00b0"), texts.subList(0, 3));
    }

    /**
     * Builds MapHistoryActivity from the given intent, so the intent's extras decide what it
     * draws, and returns its map view.
     */
    private static View map(Intent intent) {
        return Robolectric.buildActivity(MapHistoryActivity.class, intent).setup().get().findViewById(R.id.mapHistory);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
