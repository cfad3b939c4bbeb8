/*
 * Loads and shows AdMob ads: an interstitial held in static fields, and a banner added over an
 * Activity's content. hpserver must run first, because allshow and cpshow use the interstitial it
 * creates. allshow only shows the interstitial once the current time passes a fixed timestamp, and
 * cpshow keeps polling every four seconds until the ad is ready.
 */
package com.server;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class androidserver {
    private int delay = 3000; // 延迟3秒
    /**
     * Shared state that hpserver sets and cpshow reads and reloads.
     */
    public static InterstitialAd mInterstitialAd;
    public static AdRequest dRequest;
    public static void hpserver(Context context) {

        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        dRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(dRequest);

    }

    /**
     * Compares the current time with a fixed timestamp and shows the interstitial only when now is
     * later; if the text fails to parse, the stack trace is printed and nothing is shown.
     */
    public static void allshow(Context context, int int_yf) {
        try {
            // The pattern is parsed in the device's default time zone, so the cutoff instant
            // depends on it.
            Date data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2018-07-14 18:00:00");
            Date data_now = new Date();
            if (data_now.after(data)) {
                //交叉广告
                cpshow();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public static void cpshow() {
        // A Handler built without a Looper binds to the calling thread's Looper, so this must be
        // called on a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    //未加载完成则重新请求并稍后重试
                    dRequest = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(dRequest);
                    // Each failed check starts a new load and schedules another check four seconds
                    // later, repeating until the ad is loaded.
                    cpshow();
                }
            }
        }, 4000);
    }


    /**
     * The context must be an Activity, or the casts throw ClassCastException.
     */
    public static void qidongs(Context context, int int_yf) {

        RelativeLayout ad_layout = new RelativeLayout(context);
        ad_layout.setPadding(1, 1, 1, 1);

        AdView admobView = new AdView((Activity) context);
        admobView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");//横幅广告
        admobView.setAdSize(AdSize.BANNER);
        AdRequest adMobRequestObject = new AdRequest.Builder()
                .build();
        admobView.loadAd(adMobRequestObject);
        RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        adViewParams.leftMargin = 3;
        adViewParams.rightMargin = 3;
        adViewParams.bottomMargin = 1;

        ad_layout.addView(admobView, adViewParams);

        FrameLayout.LayoutParams paramsFull = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // int_yf picks the banner's corner, for example 4 gives left and bottom; values outside 0
        // to 5 leave gravity unset.
        switch (int_yf) {
            case 0:
                paramsFull.gravity = Gravity.TOP | Gravity.CENTER;
                paramsFull.bottomMargin = 10;
                break;

            case 1:
                paramsFull.gravity = Gravity.LEFT | Gravity.TOP;
                break;

            case 2:
                paramsFull.gravity = Gravity.RIGHT | Gravity.TOP;
                break;

            case 3:
                paramsFull.gravity = Gravity.BOTTOM | Gravity.CENTER;
                break;

            case 4:
                paramsFull.gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;

            case 5:
                paramsFull.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
        }

        ((Activity) context).addContentView(ad_layout, paramsFull);
    }


}
