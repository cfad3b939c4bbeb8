/*
 * A plain stand-in for the ad SDK's interstitial, written for this project. No network: loading
 * makes the ad ready on the main thread and reports it received; showing opens a dialog holding a
 * plain placeholder (a coloured "AD" text) and reports it shown; closing the dialog reports the
 * ad closed and uses it up. Tapping the placeholder reports a click.
 */
package com.priravan.sdk.ad.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.priravan.sdk.ad.manage.AnzhiAdCallBack;

public class InterstitialAd {
    private final Activity mActivity;
    private final String mAdId;
    private final AnzhiAdCallBack mCallBack;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;
    private boolean mDestroyed;
    private Dialog mDialog;

    public InterstitialAd(Activity activity, String appKey, String adId, AnzhiAdCallBack callBack) {
        mActivity = activity;
        mAdId = adId;
        mCallBack = callBack;
    }

    public void loadAd() {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDestroyed) {
                    mReady = true;
                    mCallBack.onReceiveAd();
                }
            }
        });
    }

    public boolean isAdReady() {
        return mReady;
    }

    public void showAD() {
        if (!mReady || mDestroyed) {
            return;
        }
        mReady = false;
        mDialog = new Dialog(mActivity);
        mDialog.setContentView(AzBannerAd.placeholder(mActivity, "AD " + mAdId, mCallBack));
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
                mCallBack.onCloseAd();
            }
        });
        mDialog.show();
        mCallBack.onShow();
    }

    public void onDestroy() {
        mDestroyed = true;
        mReady = false;
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
