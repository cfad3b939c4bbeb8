/*
 * Checks that the gallery follows a finger drag only after setScrollable(true). A four-item
 * gallery is shown in a bare activity, and drag reports how far its first child moved during a
 * leftward swipe.
 */
package com.elmetia.kab.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BubbleGalleryTest {

    /**
     * Swipes from x=200 to x=100 in two 50-pixel moves. The shift is measured before ACTION_UP, so
     * any movement after release is not counted.
     */
    private static int drag(BubbleGallery g) {
        int left = g.getChildAt(0).getLeft();
        long t = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(KabListViewTest.ev(t, MotionEvent.ACTION_DOWN, 200, 20));
        g.dispatchTouchEvent(KabListViewTest.ev(t, MotionEvent.ACTION_MOVE, 150, 20));
        g.dispatchTouchEvent(KabListViewTest.ev(t, MotionEvent.ACTION_MOVE, 100, 20));
        int moved = g.getChildAt(0).getLeft() - left;
        g.dispatchTouchEvent(KabListViewTest.ev(t, MotionEvent.ACTION_UP, 100, 20));
        return moved;
    }

    @Test
    public void dragsMoveTheGalleryOnlyWhenScrollable() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        BubbleGallery g = new BubbleGallery(a);
        g.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1,
                new String[]{"a", "b", "c", "d"}));
        a.setContentView(g);
        // Runs the pending layout so the gallery has children before drag reads getChildAt(0).
        shadowOf(Looper.getMainLooper()).idle();

        // By default the gallery is not scrollable, and the drag leaves the first child where it
        // was.
        assertEquals(0, drag(g));
        g.setScrollable(true);
        assertNotEquals(0, drag(g));
    }
}
