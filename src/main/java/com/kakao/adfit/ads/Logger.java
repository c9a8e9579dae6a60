package com.kakao.adfit.ads;

import android.util.Log;

/**
 * The ad SDK's log lines, written to logcat.
 */
public final class Logger {
    private static final String TAG = "AdFit";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
