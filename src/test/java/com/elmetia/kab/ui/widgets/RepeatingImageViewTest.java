/*
 * Checks how the repeating image view tells a held press from a tap. With a repeat interval of 260
 * ms, the tests send down and up events and advance the paused main looper by set times. They then
 * compare the repeat counts and clicks recorded by the listeners that setUp installs.
 */
package com.elmetia.kab.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the app itself is not needed here
public class RepeatingImageViewTest {
    /**
     * Each repcnt the repeat listener receives, in order of arrival.
     */
    private final List<Integer> mCounts = new ArrayList<Integer>();
    private int mClicks = 0;
    private RepeatingImageView mView;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new RepeatingImageView(activity);
        activity.setContentView(mView);
        mView.setRepeatListener(new RepeatingImageView.RepeatListener() {
            public void onRepeat(View v, long howlong, int repcnt) {
                mCounts.add(repcnt);
            }
        }, 260);
        mView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mClicks++;
            }
        });
        // Lays out the view before any touch arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void holdingReportsCountsFromZeroThenMinusOneOnRelease() {
        touch(MotionEvent.ACTION_DOWN);
        // The long-press timeout plus two intervals plus 10 ms covers the first repeat and two
        // more, giving counts 0, 1 and 2.
        idleFor(ViewConfiguration.getLongPressTimeout() + 2 * 260 + 10);
        touch(MotionEvent.ACTION_UP);
        // Lets any pending callback run, so a late repeat or click would show up.
        idleFor(1000);

        // -1 marks the release, and a held press yields no click.
        assertEquals("[0, 1, 2, -1]", mCounts.toString());
        assertEquals(0, mClicks);
    }

    @Test
    public void shortPressStaysAClick() {
        touch(MotionEvent.ACTION_DOWN);
        // 50 ms is well under the long-press timeout, so no repeat starts.
        idleFor(50);
        touch(MotionEvent.ACTION_UP);
        idleFor(1000);

        assertEquals(1, mClicks);
        assertEquals(0, mCounts.size());
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /**
     * Moves the paused main looper's clock forward and runs every task due by then.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
