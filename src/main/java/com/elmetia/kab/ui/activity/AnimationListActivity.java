package com.elmetia.kab.ui.activity;

import android.app.ListActivity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ListAdapter;

/**
 * List screen whose rows can slide and fade in one after another when a new adapter is set.
 */
public class AnimationListActivity extends ListActivity {

    /**
     * Sets the adapter like setListAdapter, and plays the rows' entry animation once.
     */
    public void setAnimationListAdapter(ListAdapter adapter) {
        AnimationSet set = new AnimationSet(true);
        Animation fade = new AlphaAnimation(0.0f, 1.0f);
        fade.setDuration(150);
        set.addAnimation(fade);
        // Each row starts one row height above its place (-1.0 of its own height) and slides down.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slide.setDuration(200);
        set.addAnimation(slide);

        // With a 0.5 delay each row starts half the set's 200 ms later than the one before, so row
        // n starts at n × 100 ms.
        getListView().setLayoutAnimation(new LayoutAnimationController(set, 0.5f));
        // The controller is set before the adapter, so the rows laid out for it animate.
        setListAdapter(adapter);
        getListView().startLayoutAnimation();
    }
}
