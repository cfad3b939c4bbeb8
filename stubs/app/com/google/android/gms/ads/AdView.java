/*
 * A plain stand-in for Google Mobile Ads' AdView, written for this project. No network: loading
 * puts a plain placeholder (a coloured "AD" text of the ad size) in the view on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String mAdUnitId;
    private AdSize mAdSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void loadAd(AdRequest request) {
        // Only the size is checked here; the real AdView also throws when the ad unit ID is unset.
        if (mAdSize == null) {
            throw new IllegalStateException("The ad size must be set before loadAd is called.");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                float density = getResources().getDisplayMetrics().density;
                TextView ad = placeholder(getContext(), mAdUnitId);
                removeAllViews();
                addView(ad, new LayoutParams((int) (mAdSize.getWidth() * density),
                        (int) (mAdSize.getHeight() * density)));
            }
        });
    }

    static TextView placeholder(Context context, String adUnitId) {
        TextView view = new TextView(context);
        view.setText("AD");
        view.setContentDescription(adUnitId);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(0xFF8BC34A);
        return view;
    }
}
