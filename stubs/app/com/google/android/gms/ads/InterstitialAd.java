/*
 * A plain stand-in for Google Mobile Ads' InterstitialAd, written for this project. No network:
 * loading marks the ad loaded on the main thread; showing a loaded ad opens a dialog holding a
 * plain placeholder (a coloured "AD" text) and uses the ad up.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class InterstitialAd {
    private final Context mContext;
    private String mAdUnitId;
    private volatile boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        if (mAdUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set before loadAd is called.");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mLoaded = true;
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        // The real ad opens its own full-screen activity; this stub uses a dialog.
        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(AdView.placeholder(mContext, mAdUnitId), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
    }
}
