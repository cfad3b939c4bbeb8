/*
 * Checks androidserver's ad calls in a bare activity, with ad classes whose loading and showing
 * finish on the main looper. allshow shows an interstitial dialog and keeps retrying, and qidongs
 * adds a banner to the activity's content. idleFor advances the paused main looper clock so the
 * timed rounds run.
 */
package com.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidServerTest {

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void allshowShowsTheInterstitialAndRetriesUntilLoaded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        androidserver.hpserver(activity);
        androidserver.allshow(activity, 0);
        // Four seconds of looper time are enough for the first round to load and show the
        // interstitial.
        idleFor(4);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // The dialog's content frame holds the AD text view as its first child.
        ViewGroup content = first.findViewById(android.R.id.content);
        assertEquals("AD", ((TextView) content.getChildAt(0)).getText().toString());

        // The shown ad is used up: the next round finds it not loaded, requests again and
        // shows one round later.
        androidserver.cpshow();
        idleFor(4);
        assertSame(first, ShadowDialog.getLatestDialog());
        idleFor(4);
        // The second round finds the ad loaded again and opens a new dialog.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void qidongsPlacesTheBannerByPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Position 3 puts the banner at the bottom centre, as the gravity check shows.
        androidserver.qidongs(activity, 3);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner layout is the last child added to the content frame.
        RelativeLayout adLayout = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER,
                ((FrameLayout.LayoutParams) adLayout.getLayoutParams()).gravity);
        // The AdView is the layout's first child, and after loadAd's post has run it holds the AD
        // text view.
        AdView adView = (AdView) adLayout.getChildAt(0);
        assertEquals("AD", ((TextView) adView.getChildAt(0)).getText().toString());
    }
}
