package com.app.liveweatherlite.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.TestSupport;
import com.app.liveweatherlite.model.MeteoHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    // job 15: hot / cold open the records map; the coldest records are drawn and a tap shows one
    @Test
    public void recordsMapAndRecordDialog() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        history.findViewById(R.id.hotLayout).performClick();
        assertTrue(shadowOf(history).getNextStartedActivity().getBooleanExtra("MAP_HISTORY_TYPE", false));
        history.findViewById(R.id.coldLayout).performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(MapHistoryActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("MAP_HISTORY_TYPE", true));

        MapHistoryActivity activity = Robolectric.buildActivity(MapHistoryActivity.class, intent).setup().get();
        View map = activity.findViewById(R.id.mapHistory);
        List<String> texts = TestSupport.drawnTexts(map);
        assertTrue(texts.size() == 8 && texts.contains("-89\u00b0C") && !texts.contains("57\u00b0C"));
        TestSupport.tapWorld(map, -78.464, 106.837);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Vostok Station", text(dialog, R.id.city));
        assertEquals("-89\u00b0C", text(dialog, R.id.temp));
        assertEquals("World record, Antarctica ", text(dialog, R.id.details));
    }

    // job 16: the city picker filters by prefix, a pick opens the twelve months' chart of that city
    @Test
    public void averageTempsOfPickedCity() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        history.findViewById(R.id.averageLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        history.onPrepareDialog(343434, dialog, null);
        ((EditText) dialog.findViewById(R.id.city_to_display)).setText("mo");
        ListView list = (ListView) dialog.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals("Moscow", intent.getStringExtra("#city#"));

        AverageTempsActivity activity = Robolectric.buildActivity(AverageTempsActivity.class, intent).setup().get();
        assertEquals("Moscow", ((TextView) activity.findViewById(R.id.city)).getText().toString());
        List<String> texts = TestSupport.drawnTexts(activity.findViewById(R.id.averageTemps));
        assertEquals(36, texts.size());
        assertEquals(Arrays.asList("-4\u00b0", "Jan", "-9\u00b0"), texts.subList(0, 3));
    }

    // rule: every hottest / coldest record has name, coordinates, date, temperature, details; every average has 24 values
    @Test
    public void historyArraysParse() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (int array : new int[] { R.array.hottest, R.array.coldest }) {
            for (String entry : res.getStringArray(array)) {
                String[] v = entry.split(";");
                assertEquals(entry, 6, v.length);
                assertTrue(entry, Math.abs(Double.parseDouble(v[1])) <= 90 && Math.abs(Double.parseDouble(v[2])) <= 180);
                Double.parseDouble(v[4]);
                assertNotNull(new MeteoHistory(v[0], null, v[3], v[4], v[5]).getParsedDate());
            }
        }
        for (String entry : res.getStringArray(R.array.averageTemps)) {
            String[] v = entry.split(";");
            assertEquals(entry, 25, v.length);
            for (int i = 1; i < v.length; i++) {
                Double.parseDouble(v[i]);
            }
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
