/*
 * Lets the user load two banner ads for the same slot, each from its own button, or open the
 * interstitial screen. Both loaders destroy the banner held in their field, build a new AzBannerAd
 * with the app key, banner id and a logging callback, then call loadAd. That way no banner is
 * replaced without first being destroyed. Only the first banner receives llmain; the second gets
 * two -1 values instead. onDestroy releases both.
 */
package com.dortera.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.priravan.sdk.ad.main.AzBannerAd;
import com.priravan.sdk.ad.manage.AnzhiAdCallBack;
import com.dortera.demo.util.TestLogUtils;
import com.elmetia.kab.R;

public class BannerActivity extends Activity implements View.OnClickListener {

    private Button btnLoadBanner1, btnLoadBanner2, btnToInter;
    private LinearLayout llmain;

    private boolean isAddView;

    /**
     * Each holds the latest banner from its button and is null until the first tap; the next tap
     * and onDestroy release it.
     */
    private AzBannerAd azBannerAd1, azBannerAd2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buttonenterclick);

        btnLoadBanner1 = (Button) findViewById(R.id.button_laod);
        btnLoadBanner2 = (Button) findViewById(R.id.button_laod_custom);
        btnToInter = (Button) findViewById(R.id.button_to_inter);
        llmain = (LinearLayout) findViewById(R.id.llmain);

        // All three buttons share this listener, so onClick tells them apart by view id.
        btnLoadBanner1.setOnClickListener(this);
        btnLoadBanner2.setOnClickListener(this);
        btnToInter.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_laod:
                loadBannerAd1();
                break;
            case R.id.button_laod_custom:
                loadBannerAd2();
                break;

            // Opens InterstitialActivity; the banners here are not released until this activity's
            // own onDestroy runs.
            case R.id.button_to_inter: {
                Intent intent = new Intent();
                intent.setClass(this, InterstitialActivity.class);
                startActivity(intent);
            }
            break;
            default:
                break;
        }

    }

    /**
     * Each tap releases the previous banner, creates a fresh one, assigns it to azBannerAd1 and
     * loads it into llmain.
     */
    private void loadBannerAd1(){
        // Releasing first keeps repeated taps from dropping a banner without onDestroy being
        // called on it.
        if(null != azBannerAd1){
            azBannerAd1.onDestroy();
        }
        // The callback only logs; onAdExposure and onADTick are left empty.
        azBannerAd1 = new AzBannerAd(this, AdIDs.APPKEY, AdIDs.BANNER_ID, new AnzhiAdCallBack() {
            @Override
            public void onReceiveAd() {
                TestLogUtils.e( "广告接受成功---" );
            }

            @Override
            public void onLoadFailed(String reason) {
                TestLogUtils.e( "广告加载失败---" + reason );
            }

            @Override
            public void onCloseAd() {
                TestLogUtils.e( "广告关闭---" );
            }

            @Override
            public void onAdClik() {
                TestLogUtils.e( "banner广告点击---" );
            }

            @Override
            public void onShow() {
               TestLogUtils.e( "banner广告展示---" );
            }

            @Override
            public void onAdExposure() {

            }

            @Override
            public void onADTick(long millisUntilFinished) {

            }
        }, llmain);
        // loadAd runs after the field is set, so onDestroy can reach this banner even while it is
        // loading.
        azBannerAd1.loadAd();
    }

    /**
     * Each tap releases the previous banner, creates a fresh one, assigns it to azBannerAd2 and
     * loads it.
     */
    private void loadBannerAd2(){
        if(null != azBannerAd2){
            azBannerAd2.onDestroy();
        }
        // Uses the same slot id as the first banner, but two -1 arguments take the place of the
        // container, so llmain is not passed here.
        azBannerAd2 = new AzBannerAd(this, AdIDs.APPKEY, AdIDs.BANNER_ID, new AnzhiAdCallBack() {
            @Override
            public void onReceiveAd() {
                TestLogUtils.e( "广告接受成功---" );
            }

            @Override
            public void onLoadFailed(String reason) {
                TestLogUtils.e( "广告加载失败---" + reason );
            }

            @Override
            public void onCloseAd() {
                TestLogUtils.e( "广告关闭---" );
            }

            @Override
            public void onAdClik() {
                TestLogUtils.e( "banner广告点击---" );
            }

            @Override
            public void onShow() {
                TestLogUtils.e( "banner广告展示---" );
            }

            @Override
            public void onAdExposure() {

            }

            @Override
            public void onADTick(long millisUntilFinished) {

            }
        }, -1, -1);
        azBannerAd2.loadAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both fields are null-checked because either button may never have been tapped.
        if(null != azBannerAd1){
            azBannerAd1.onDestroy();
        }
        if(null != azBannerAd2){
            azBannerAd2.onDestroy();
        }
    }
}
