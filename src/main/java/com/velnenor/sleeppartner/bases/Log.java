/*
 * Sends the alarm code's debug, verbose and failure messages to Android's log under the one tag
 * AlarmClock, and turns epoch milliseconds into a timestamp string with a fixed US-locale pattern.
 */
package com.velnenor.sleeppartner.bases;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The alarm code's log, under one tag.
 */
class Log {

    private static final String TAG = "AlarmClock";

    static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    static void v(String message) {
        android.util.Log.v(TAG, message);
    }

    static void wtf(String message) {
        android.util.Log.wtf(TAG, message);
    }

    static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS aaa", Locale.US).format(new Date(millis));
    }
}
