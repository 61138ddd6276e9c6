/*
 * Detects wall-clock jumps by pairing a wall-time snapshot with an elapsed-realtime snapshot taken
 * in start. When a time-set or date-change broadcast arrives, the difference between how far each
 * clock moved is passed to every listener. start must run first, and stop resets both snapshots to
 * -1 and unregisters. Each state access is synchronized on the instance, and the receiver takes
 * the same lock.
 */
package com.velnenor.sleeprec.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The class is responsible for validating current time by using elapsed time
 * and notifying the time changing. The interval between wall time and elapsed
 * time can be calculated by the class.
 */

public class TimeValidator {
    private long mWallTimeMillis;
    private long mElapsedTimeMillis;
    /**
     * Copy-on-write lets dispatch iterate while a listener adds or removes listeners inside its
     * callback.
     */
    private List<TimeChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private BroadcastReceiver mTimeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (TimeValidator.this) {
                long newWallTime = System.currentTimeMillis();
                long newElapsedTime = SystemClock.elapsedRealtime();
                // For example, with bases wall=1000 and elapsed=500, and a broadcast at wall=61000
                // and elapsed=1500, the offset is 60000-1000=59000 ms of jump. Setting the clock
                // back gives a negative value. The bases are not updated here, so later offsets
                // stay measured from start.
                long offset = (newWallTime - mWallTimeMillis) - (newElapsedTime - mElapsedTimeMillis);
                // Dispatch is synchronous, so finish follows right after every listener returns.
                BroadcastReceiver.PendingResult result = goAsync();
                dispatchTimeChanged(offset);
                result.finish();
            }
        }
    };
    private boolean mRegistered = false;
    private static final long INVALID_TIME = -1;
    private Context mContext;

    /**
     * The listener will receive time changed event when system time is set or
     * the date changes.
     */
    public interface TimeChangeListener {
        /**
         * offset is in milliseconds, positive when the wall clock moved further than real elapsed
         * time.
         */
        public void onTimeChanged(long offset);
    }

    public TimeValidator(Context context) {
        mContext = context;
    }

    public void destroy() {
        stop();
    }

    /**
     * A listener already present is not added twice.
     */
    public synchronized void addTimeChangeListener(TimeChangeListener l) {
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public synchronized void removeTimeChangeListener(TimeChangeListener l) {
        if (mListeners.contains(l)) {
            mListeners.remove(l);
        }
    }

    /**
     * Start the validator.
     */
    public synchronized void start() {
        // A second start re-bases the snapshots without registering the receiver again.
        mWallTimeMillis = System.currentTimeMillis();
        mElapsedTimeMillis = SystemClock.elapsedRealtime();
        if (!mRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            mContext.registerReceiver(mTimeChangeReceiver, filter);
            mRegistered = true;
        }
    }

    /**
     * Stop the validator
     */
    public synchronized void stop() {
        // After stop, getBaseWallTime and getBaseElapsedTime return -1.
        mWallTimeMillis = INVALID_TIME;
        mElapsedTimeMillis = INVALID_TIME;
        if (mRegistered) {
            mContext.unregisterReceiver(mTimeChangeReceiver);
            mRegistered = false;
        }
    }

    public synchronized long getBaseWallTime() {
        return mWallTimeMillis;
    }

    public synchronized long getBaseElapsedTime() {
        return mElapsedTimeMillis;
    }

    /**
     * Runs on the receiver's thread with the instance lock held, so listener callbacks block other
     * synchronized calls until they return.
     */
    private synchronized void dispatchTimeChanged(long offset) {
        for (TimeChangeListener l : mListeners) {
            l.onTimeChanged(offset);
        }
    }

}
