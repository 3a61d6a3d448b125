/*
 * Forwards verbose, debug and warning messages to android.util.Log. The one-argument overloads log
 * under the shared "Fota" tag, and the two-argument ones use the caller's tag.
 */
package com.ralsadex.fota.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; the one-argument forms log under the common tag.
 */
public class FotaLog {
    private static final String TAG = "Fota";

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
