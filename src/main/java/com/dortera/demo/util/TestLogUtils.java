package com.dortera.demo.util;

import android.util.Log;

/**
 * Log helper of the ad demo screens.
 */
public class TestLogUtils {
    private static final String TAG = "AdDemo";

    public static void e(String msg) {
        // A null msg is logged as the text "null", so callers may pass null.
        Log.e(TAG, String.valueOf(msg));
    }
}
