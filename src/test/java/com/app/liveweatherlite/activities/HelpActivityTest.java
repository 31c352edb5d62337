/*
 * Drives HelpActivity with synthetic swipes and checks the page counter and the text loaded into
 * its web view. Each assertion depends on the page left by the swipe before it, so the order of
 * the steps matters.
 */
package com.app.liveweatherlite.activities;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.app.liveweatherlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    // Page counter and text, a swipe to the right shows the previous page, to the left the next one, both
    // wrapping around; rule: a fling drifting too far vertically is ignored
    @Test
    public void swipeChangesPage() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        TextView pages = (TextView) activity.findViewById(R.id.pages);
        WebView web = (WebView) ((ViewGroup) activity.findViewById(R.id.content_layout)).getChildAt(0);
        assertEquals("1/3", pages.getText().toString());
        // A swipe to the right, from x 50 to 300, on page 1 wraps back to the last page, 3/3.
        swipe(activity, 50, 300, 100);
        assertEquals("3/3", pages.getText().toString());
        assertEquals(activity.getString(R.string.help3_txt), shadowOf(web).getLastLoadDataWithBaseURL().data);
        // A swipe to the left on page 3 wraps forward to page 1.
        swipe(activity, 300, 50, 100);
        assertEquals("1/3", pages.getText().toString());
        // The move is the same, but y ends at 400, 300 below the start at 100, so the fling is
        // ignored and the page stays 1/3.
        swipe(activity, 300, 50, 400);
        assertEquals("1/3", pages.getText().toString());
    }

    /**
     * Feeds one gesture straight to onTouchEvent: down at (fromX, 100), a move to the midpoint 20
     * ms later, and up at (toX, toY) at 40 ms. All three events share the down time t.
     */
    private static void swipe(HelpActivity activity, float fromX, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (100 + toY) / 2, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
