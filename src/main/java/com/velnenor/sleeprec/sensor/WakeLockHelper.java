package com.velnenor.sleeprec.sensor;

import android.content.Context;
import android.os.PowerManager;

/**
 * Helper class for the PowerManager#WakeLock.
 */
public class WakeLockHelper {

    /**
     * Marker that acquire() passes to mean no timeout; it is never handed to the platform.
     */
    private static final long INVALID_TIMEOUT = -1;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    private String mTag;

    public WakeLockHelper(Context context, String tag) {
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mTag = tag;
    }

    /**
     * Returns the tag of the wakelock.
     *
     * @return tag
     */
    public String getTag() {
        return mTag;
    }

    /**
     * Returns true if held, false otherwise.
     *
     * @return true if held, false otherwise
     */
    public synchronized boolean isHeld() {
        if (mWakeLock != null) {
            return mWakeLock.isHeld();
        } else {
            return false;
        }
    }

    /**
     * Acquires the wake lock, no timeout.
     */
    public void acquire() {
        acquire(INVALID_TIMEOUT);
    }

    /**
     * Acquires the wake lock, timeout set on milliseconds.
     *
     * @param millis
     *            the amount of time time in milliseconds before the lock is
     *            automatically released.
     */
    public synchronized void acquire(long millis) {
        // While a lock object exists, further acquire calls do nothing, even after a timed lock
        // has lapsed, until release() is called.
        if (mWakeLock == null) {
            // A partial lock keeps the CPU running but lets the screen turn off.
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
            if (millis != INVALID_TIMEOUT) {
                mWakeLock.acquire(millis);
            } else {
                mWakeLock.acquire();
            }
        }
    }

    /**
     * Releases the wake lock if it is held.
     */
    public synchronized void release() {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            // Clearing the field lets the next acquire create a fresh lock.
            mWakeLock = null;
        }
    }
}
