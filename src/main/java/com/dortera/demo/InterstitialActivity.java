/*
 * Sets up one interstitial ad in onCreate and drives it with two buttons: one calls loadAd, the
 * other calls showAD only when isAdReady reports true. The same InterstitialAd instance lives for
 * the whole activity, every load reuses it, and onDestroy releases it.
 */
package com.dortera.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.priravan.sdk.ad.main.InterstitialAd;
import com.priravan.sdk.ad.manage.AnzhiAdCallBack;
import com.dortera.demo.util.TestLogUtils;
import com.elmetia.kab.R;

public class InterstitialActivity extends Activity implements View.OnClickListener {

    private InterstitialAd interstitialAd;
    private Button btnLoadAd, btnShowAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buttonnumberclick);
        btnLoadAd = (Button) findViewById(R.id.push_up_out);
        btnShowAd = (Button) findViewById(R.id.slide_in_up);

        btnLoadAd.setOnClickListener(this);
        btnShowAd.setOnClickListener(this);

        //初始化
        interstitialAd = new InterstitialAd(this, AdIDs.APPKEY, AdIDs.INTER_ID, new AnzhiAdCallBack() {
            @Override
            public void onReceiveAd() {
                TestLogUtils.e("---收到插屏广告通知");
            }

            @Override
            public void onLoadFailed(String reason) {
                // Uses the same prefix as the success message above, so only the appended reason
                // tells a failure apart in the log.
                TestLogUtils.e("---收到插屏广告通知" + reason);
            }

            @Override
            public void onCloseAd() {
                TestLogUtils.e("---收到插屏广告关闭通知");
            }

            @Override
            public void onAdClik() {
                TestLogUtils.e("---插屏广告点击回调");
            }

            @Override
            public void onShow() {
                TestLogUtils.e("---插屏广告通知");
            }

            @Override
            public void onAdExposure() {

            }

            @Override
            public void onADTick(long millisUntilFinished) {

            }
        });
    }


    @Override
    public void onClick(View v) {
        // Buttons are matched against the fields' own ids, so this works whichever resource ids
        // the layout assigns.
        if (v.getId() == btnLoadAd.getId()) {
            interstitialAd.loadAd();
        } else if (v.getId() == btnShowAd.getId()) {
            // Tapping show before the ad is ready does nothing, with no message or retry, so load
            // must be tapped first.
            if (interstitialAd.isAdReady()) {
                interstitialAd.showAD();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != interstitialAd) {
            interstitialAd.onDestroy();
        }
    }
}
