package com.velnenor.sleeprec.motion;

import android.hardware.SensorManager;

import java.util.concurrent.TimeUnit;

/**
 * This class contains parameters for tracking strategy.
 */
public class TrackingConfig {
    private static final long INTERVAL_SECONDS = 30;
    // 10 seconds
    private static final long MIN_FLUSH_INTERVAL_SECONDS = 10;
    // 60 seconds
    private static final long MAX_FLUSH_INTERVAL_SECONDS = 60;
    private static final int DELAY_ACCELEROMETER = SensorManager.SENSOR_DELAY_UI;

    private TrackingConfig() {
        // no-op
    }

    public static int getSensorDelay() {
        return DELAY_ACCELEROMETER;
    }

    /**
     * Nanoseconds, the unit of event timestamps: 30 s is 30,000,000,000.
     */
    public static long getIntervalNanos() {
        return TimeUnit.SECONDS.toNanos(INTERVAL_SECONDS);
    }

    /**
     * 10000 for 10 s, which FlushScheduler passes on as the flush delay.
     */
    public static long getMinFlushIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(MIN_FLUSH_INTERVAL_SECONDS);
    }

    public static long getMaxFlushIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(MAX_FLUSH_INTERVAL_SECONDS);
    }
}
