/*
 * Sends each message to android.util.Log under the tag fixed at construction; getLogger makes a
 * new instance on every call, so loggers are neither cached nor shared.
 */
package com.elmetia.kab.util;

import android.util.Log;

/**
 * Tagged logger over android.util.Log; every class keeps one from getLogger.
 */
public class MyLogger {
    private final String mTag;

    private MyLogger(String tag) {
        mTag = tag;
    }

    public static MyLogger getLogger(String tag) {
        return new MyLogger(tag);
    }

    public void v(String msg) {
        // String.valueOf logs a null message as the text "null" here and in each other level
        // method.
        Log.v(mTag, String.valueOf(msg));
    }

    public void d(String msg) {
        Log.d(mTag, String.valueOf(msg));
    }

    public void i(String msg) {
        Log.i(mTag, String.valueOf(msg));
    }

    public void e(String msg) {
        Log.e(mTag, String.valueOf(msg));
    }

    public void e(String msg, Throwable tr) {
        Log.e(mTag, String.valueOf(msg), tr);
    }
}
