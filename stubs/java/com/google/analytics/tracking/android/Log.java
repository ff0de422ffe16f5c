package com.google.analytics.tracking.android;

/**
 * Stand-in for the logger of the Google Analytics for Android v2 library (EasyTracker API), which
 * no package registry serves. Only the member the app calls: writes the message to the Android
 * log under the tag "GAV2".
 */
public class Log {

    static final String TAG = "GAV2";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }
}
