/*
 * Checks how the list behaves when pulled past its top, using hand-made touch events. A three-item
 * list in a bare activity is dragged down and released, and its scroll offset and spring-back
 * animation are read. ev is shared with the gallery test.
 */
package com.elmetia.kab.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KabListViewTest {

    /**
     * Builds a touch event whose down time is the gesture's start and whose event time is now,
     * with no meta state.
     */
    static MotionEvent ev(long down, int action, float x, float y) {
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void pullPastTheTopFollowsHalfTheFingerAndSpringsBackOnRelease() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        KabListView list = new KabListView(a);
        list.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1,
                new String[]{"a", "b", "c"}));
        a.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(ev(t, MotionEvent.ACTION_DOWN, 50, 100));
        list.dispatchTouchEvent(ev(t, MotionEvent.ACTION_MOVE, 50, 200)); // the pull's anchor
        list.dispatchTouchEvent(ev(t, MotionEvent.ACTION_MOVE, 50, 300));
        // From the anchor at y=200 to y=300 is 100 pixels. Half of that, as a negative scroll,
        // gives -50.
        assertEquals(-50, list.getScrollY());

        list.dispatchTouchEvent(ev(t, MotionEvent.ACTION_UP, 50, 300));
        // Release puts the scroll back to 0 at once and leaves an animation set on the view for
        // the spring back.
        assertEquals(0, list.getScrollY());
        assertTrue(list.getAnimation() != null);
    }
}
