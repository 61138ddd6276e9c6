package com.velnenor.sleeppartner;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import net.danlew.android.joda.JodaTimeAndroid;

public class WakeappApplication extends Application {
    private Tracker mTracker;

    /**
     * false: never auto disable blurry filter when sleep logging is finished.
     * true: will auto disable when sleep logging is finished(it's actual behavior!!).
     */
    public static final boolean AUTO_DISABLE_WHEN_SLEEP_LOGGING_FINISHED = true;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs first so that Joda time zone data is ready before any DateTime or DateTimeZone use,
        // such as in WakeappGAHelper.
        JodaTimeAndroid.init(getApplicationContext());

        // setup the GAHelper
        getTracker();

        // setup the sleep badge helper
        BadgeHelper.setup(getApplicationContext());
    }

    /**
     * Synchronized so concurrent callers never create two trackers. Advertising ID collection is
     * switched on once, when the tracker is created.
     */
    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.tracker_config);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }
}
