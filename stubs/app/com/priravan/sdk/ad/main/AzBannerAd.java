/*
 * A plain stand-in for the ad SDK's banner, written for this project. No network: loading makes a
 * plain placeholder (a coloured "AD" text) on the main thread, reports it received, puts it in
 * the container given (or at the bottom of the activity when none is given) and reports it shown.
 * Tapping the placeholder reports a click.
 */
package com.priravan.sdk.ad.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.priravan.sdk.ad.manage.AnzhiAdCallBack;

public class AzBannerAd {
    private final Activity mActivity;
    private final String mAdId;
    private final AnzhiAdCallBack mCallBack;
    private final ViewGroup mContainer;
    private final int mWidth;
    private final int mHeight;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mView;
    private boolean mDestroyed;

    public AzBannerAd(Activity activity, String appKey, String adId, AnzhiAdCallBack callBack,
            ViewGroup container) {
        this(activity, adId, callBack, container, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Without a container; a width or height of 0 or less takes the default banner size. */
    public AzBannerAd(Activity activity, String appKey, String adId, AnzhiAdCallBack callBack,
            int width, int height) {
        this(activity, adId, callBack, null, width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private AzBannerAd(Activity activity, String adId, AnzhiAdCallBack callBack,
            ViewGroup container, int width, int height) {
        mActivity = activity;
        mAdId = adId;
        mCallBack = callBack;
        mContainer = container;
        mWidth = width;
        mHeight = height;
    }

    public void loadAd() {
        mHandler.post(new Runnable() {
            public void run() {
                if (mDestroyed) {
                    return;
                }
                if (mView == null) {
                    mView = placeholder(mActivity, "AD " + mAdId, mCallBack);
                    mCallBack.onReceiveAd();
                    if (mContainer != null) {
                        mContainer.addView(mView, new ViewGroup.LayoutParams(mWidth, mHeight));
                    } else {
                        mActivity.addContentView(mView,
                                new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.BOTTOM));
                    }
                } else {
                    mCallBack.onReceiveAd();
                }
                mCallBack.onShow();
            }
        });
    }

    public void onDestroy() {
        mDestroyed = true;
        if (mView != null && mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        mView = null;
    }

    static TextView placeholder(Context context, String text, final AnzhiAdCallBack callBack) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(0xFFFFC107);
        view.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callBack.onAdClik();
            }
        });
        return view;
    }
}
