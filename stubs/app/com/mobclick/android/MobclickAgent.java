/*
 * A plain stand-in for the analytics SDK's MobclickAgent, written for this project. No network:
 * page sessions and uncaught errors are written to the log instead of being reported.
 */
package com.mobclick.android;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static boolean sErrorReporting;
    private static long sResumedAt;

    /** Reports uncaught exceptions (to the log) before the previous handler sees them. */
    public static synchronized void onError(Context context) {
        if (sErrorReporting) {
            return;
        }
        sErrorReporting = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                Log.e(TAG, "error in " + t.getName(), e);
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }

    public static synchronized void onResume(Context context) {
        sResumedAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "session start: " + context.getClass().getName());
    }

    public static synchronized void onPause(Context context) {
        Log.i(TAG, "session end: " + context.getClass().getName() + ", "
                + (SystemClock.elapsedRealtime() - sResumedAt) + " ms");
    }
}
