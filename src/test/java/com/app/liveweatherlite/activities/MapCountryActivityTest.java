package com.app.liveweatherlite.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.app.liveweatherlite.R;
import com.app.liveweatherlite.TestSupport;
import com.app.liveweatherlite.model.Meteo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapCountryActivityTest {

    // job 14: the map's cities' weather, the menu switches icons / wind / temperatures, a tap shows the city, details open Home
    @Test
    public void countryMapModesAndCityDialog() throws Exception {
        TestSupport.startWeatherService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapCountryActivity.class)
                .putExtra("countryDrawable", R.drawable.map_france).putExtra("arrayCountry", R.array.france)
                .putExtra("nameCountry", R.string.map_france);
        MapCountryActivity activity = Robolectric.buildActivity(MapCountryActivity.class, intent).setup().get();
        assertEquals("France", activity.getTitle().toString());
        final View map = activity.findViewById(R.id.mapCountry);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.showTempCountry));
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts(map).size() == 5;
            }
        });
        assertTrue(texts(map).get(0).endsWith("\u00b0"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.showWindCountry));
        assertTrue(texts(map).size() == 10 && texts(map).get(1).endsWith("km/h"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.showMeteoCountry));
        assertEquals(0, texts(map).size());

        tap(map, R.drawable.map_france, 55, 28);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Paris,FR", ((TextView) dialog.findViewById(R.id.city)).getText().toString());
        dialog.findViewById(R.id.showDetails).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MeteoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Paris,FR", ((Meteo) started.getSerializableExtra("meteo")).getCity());
    }

    private static List<String> texts(View view) {
        final List<String> texts = new ArrayList<String>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    private static void tap(View view, int drawable, float xPercent, float yPercent) {
        Bitmap b = BitmapFactory.decodeResource(view.getResources(), drawable);
        float s = Math.min(view.getWidth() / (float) b.getWidth(), view.getHeight() / (float) b.getHeight());
        float x = (view.getWidth() - b.getWidth() * s) / 2 + xPercent * b.getWidth() * s / 100;
        float y = (view.getHeight() - b.getHeight() * s) / 2 + yPercent * b.getHeight() * s / 100;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
