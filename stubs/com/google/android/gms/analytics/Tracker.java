/*
 * Stand-in for the analytics library's Tracker: send writes the hit to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final String mName;

    private boolean mAdvertisingIdCollection;

    Tracker(String name) {
        mName = name;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, mName + (mAdvertisingIdCollection ? " (ad id) " : " ") + hit);
    }
}
