/*
 * String constants for the app key and ad-slot ids; the banner and interstitial screens pass the
 * key plus one id to every ad they create.
 */
package com.dortera.demo;

public class AdIDs {

    public static final String APPKEY = "YOUR_APP_KEY";


    //开屏广告 位id
    public static final String SPLASH_ID = "77";

    //Banner广告 位id
    public static final String BANNER_ID = "78";

    //插屏广告 位id
    public static final String INTER_ID = "158";


    public static final String NATIVE_AD1 = "1349";

    public static final String NATIVE_AD2 = "1344";

    public static final String NATIVE_AD3 = "1345";

    public static final String NATIVE_AD4 = "1346";
}
