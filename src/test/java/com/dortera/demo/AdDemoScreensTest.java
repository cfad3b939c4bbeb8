/*
 * Drives the ad demo screens under Robolectric by clicking their buttons and then checking the
 * views, log lines and dialogs that result. Each step that posts work is followed by idle(), so
 * the main looper has run it before anything is asserted. The banner test checks four things:
 * loaded banners go into llmain, the custom banner goes into the content view instead, the next
 * button starts the interstitial screen, and destroying the activity empties llmain. The
 * interstitial test checks that show opens no dialog before a load, opens one after a load, and
 * opens none once that ad has been shown and closed.
 */
package com.dortera.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.kab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdDemoScreensTest {

    /**
     * Scans every entry ShadowLog has captured for a message equal to msg. The match is exact, so
     * a log line that only contains msg does not count.
     */
    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (msg.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the tasks already queued on the main looper. Without it, results that the ad code posts
     * would not be delivered yet when the assertions read the views or the log.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerButtonsLoadAndShowBanners() {
        ActivityController<BannerActivity> controller =
                Robolectric.buildActivity(BannerActivity.class).setup();
        BannerActivity activity = controller.get();
        LinearLayout llmain = activity.findViewById(R.id.llmain);

        // After the load and an idle, llmain holds exactly one text view reading "AD " plus the
        // banner id, and both the receive and the display log messages must have been written.
        activity.findViewById(R.id.button_laod).performClick();
        idle();
        assertEquals(1, llmain.getChildCount());
        assertEquals("AD " + AdIDs.BANNER_ID, ((TextView) llmain.getChildAt(0)).getText().toString());
        assertTrue(logged("广告接受成功---"));
        assertTrue(logged("banner广告展示---"));
        // Clicking the banner view itself must write the click log message.
        llmain.getChildAt(0).performClick();
        assertTrue(logged("banner广告点击---"));

        // The custom banner has no container: it goes on the screen itself, not into llmain.
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Counts the children first, so the check below proves exactly one view was added,
        // whatever the layout already placed in the content view.
        int before = content.getChildCount();
        activity.findViewById(R.id.button_laod_custom).performClick();
        idle();
        assertEquals(before + 1, content.getChildCount());
        // llmain still holding its single banner confirms the custom banner did not go into it.
        assertEquals(1, llmain.getChildCount());

        // Robolectric records the started intent instead of launching the screen, so the test
        // reads its target class name.
        activity.findViewById(R.id.button_to_inter).performClick();
        assertEquals(InterstitialActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Running the lifecycle through destroy must remove the banner from llmain.
        controller.pause().stop().destroy();
        assertEquals(0, llmain.getChildCount());
    }

    @Test
    public void interstitialShowsOnlyOnceLoaded() {
        InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class)
                .setup().get();

        // With nothing loaded, show must not create any dialog, so the latest dialog stays null.
        activity.findViewById(R.id.slide_in_up).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // Here push_up_out loads the ad; the idle delivers the load notification that the log
        // check looks for.
        activity.findViewById(R.id.push_up_out).performClick();
        idle();
        assertTrue(logged("---收到插屏广告通知"));
        activity.findViewById(R.id.slide_in_up).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The ad is the first child of the dialog's content view, a text view reading "AD " plus
        // the interstitial id.
        ViewGroup content = dialog.findViewById(android.R.id.content);
        assertEquals("AD " + AdIDs.INTER_ID, ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(logged("---插屏广告通知"));

        // Dismissing and then idling delivers the close notification to the log.
        dialog.dismiss();
        idle();
        assertTrue(logged("---收到插屏广告关闭通知"));
        // A shown ad is used up: show does nothing until the next load.
        activity.findViewById(R.id.slide_in_up).performClick();
        // The latest dialog is still the dismissed one, so a false isShowing means this click
        // opened no new dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
