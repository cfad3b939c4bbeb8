package com.priravan.sdk.ad.manage;

/**
 * 广告请求接口的回调类
 */
public interface AnzhiAdCallBack {

    //1.广告获取准备就绪 即广告请求接受成功
    int AZAD_SDK_RESULT_TYPE_READY = 0x0001;
    //2.广告展示到用户界面上 广告展示
    int AZAD_SDK_RESULT_TYPE_SHOW = 0x0002;
    //3.广告被用户点击 广告点击
    int AZAD_SDK_RESULT_TYPE_CLICK = 0x0003;
    //4.广告关闭
    int AZAD_SDK_RESULT_TYPE_CLOSE = 0x0004;
    //5.广告加载出现错误 广告加载错误
    int AZAD_SDK_RESULT_TYPE_FAILD = 0x0005;

    //=================广告类型。===================
    //开屏广告
    int AZAD_SDK_TYPE_APLASHAD = 0x0001;
    //Banner广告
    int AZAD_SDK_TYPE_BANNER = 0x0002;
    //插屏广告
    int AZAD_SDK_TYPE_INTERSTITIAL = 0x0003;
    //视频广告
    int AZAD_SDK_TYPE_VIDEO = 0x0004;

    /**
     * 1.广告获取准备就绪 即广告请求接受成功
     */
    void onReceiveAd();

    /**
     * 2.广告请求失败
     *
     * @param reason 失败原因
     */
    void onLoadFailed(String reason);

    /**
     * 3.广告关闭
     */
    void onCloseAd();

    /**
     * 4.广告点击
     */
    void onAdClik();

    /**
     * 5.广告展示
     */
    void onShow();

    /**
     * Has no default body, so every implementer must define it; both demo screens leave it empty.
     */
    void onAdExposure();

    /**
     * Takes a long count; implementers that ignore it still need an empty body.
     */
    void onADTick(long millisUntilFinished);
}
