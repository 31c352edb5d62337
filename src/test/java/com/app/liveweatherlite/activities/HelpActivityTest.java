package com.app.liveweatherlite.activities;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.app.liveweatherlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    // job 17: page counter, a swipe to the left shows the next page, to the right the previous one
    @Test
    public void swipeChangesPage() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        TextView pages = (TextView) activity.findViewById(R.id.pages);
        assertEquals("1/3", pages.getText().toString());
        swipe(activity, 300, 50);
        assertEquals("2/3", pages.getText().toString());
        swipe(activity, 50, 300);
        assertEquals("1/3", pages.getText().toString());
    }

    // rule: the pages wrap around both ways; a fling drifting too far vertically is ignored
    @Test
    public void pagesWrapAround() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        TextView pages = (TextView) activity.findViewById(R.id.pages);
        activity.onFling(event(50, 100), event(300, 100), 1000, 0);
        assertEquals("3/3", pages.getText().toString());
        activity.onFling(event(300, 100), event(50, 100), -1000, 0);
        assertEquals("1/3", pages.getText().toString());
        activity.onFling(event(300, 100), event(50, 400), -1000, 0);
        assertEquals("1/3", pages.getText().toString());
    }

    private static void swipe(HelpActivity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static MotionEvent event(float x, float y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
    }
}
