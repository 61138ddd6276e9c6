/*
 * Wraps a WakefulAccelerometer and turns its raw acceleration events into a steady 15 Hz stream
 * for MotionListeners. Events go from the accelerometer into the nested EventHandler, which
 * resamples them, drops the first few after each start and passes the rest to every registered
 * listener. When the sensor runs in batch mode, start() also starts the FlushScheduler so queued
 * samples are pulled out periodically, and stop() stops it again. destroy() releases the sensor
 * listener and the scheduler's receivers.
 */
package com.velnenor.sleeprec.motion;

import android.content.Context;

import com.velnenor.sleeprec.sensor.AccelerationEvent;
import com.velnenor.sleeprec.sensor.WakefulAccelerometer;
import com.velnenor.sleeprec.util.DebugLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class MotionObserver {
    private WakefulAccelerometer mAccelerometer;
    private Context mContext;
    private EventHandler mEventHandler;
    private FlushScheduler mFlushScheduler;
    /**
     * Records whether batching was in use at start, so stop() only stops a scheduler that start()
     * actually started.
     */
    private boolean mBatchInUse = false;

    public MotionObserver(Context context) {
        mContext = context;
        mAccelerometer = new WakefulAccelerometer(mContext, true);
        mEventHandler = new EventHandler();
        mAccelerometer.addEventListener(mEventHandler);
        mFlushScheduler = new FlushScheduler(mContext, this);
    }

    public synchronized void destroy() {
        mAccelerometer.removeEventListener(mEventHandler);
        mAccelerometer.destroy();
        mFlushScheduler.destroy();
    }

    public void addMotionListener(MotionListener l) {
        mEventHandler.addMotionListener(l);
    }

    public void removeMotionListener(MotionListener l) {
        mEventHandler.removeMotionListener(l);
    }

    /**
     * A second start is ignored while the sensor runs, so a new delay value has no effect until
     * after stop().
     */
    public synchronized void start(int delay) {
        if (!mAccelerometer.isStarted()) {
            mAccelerometer.start(delay, false);
            mBatchInUse = mAccelerometer.isBatchInUse();
            if (mBatchInUse) {
                mFlushScheduler.start();
            }
        }
    }

    public synchronized boolean isStarted() {
        return mAccelerometer.isStarted();
    }

    public synchronized boolean isBatchInUse() {
        return mAccelerometer.isBatchInUse();
    }

    public synchronized void stop() {
        if (mAccelerometer.isStarted()) {
            if (mBatchInUse) {
                mFlushScheduler.stop();
                mBatchInUse = false;
            }
            mAccelerometer.stop();
            // Resetting after stop means the next start skips its warm-up events again, and the
            // resampler does not interpolate across the pause.
            mEventHandler.reset();
        }
    }

    public synchronized long getOptimalFlushInterval() {
        // The report latency is given in microseconds.
        int maxLatency = mAccelerometer.getOptimalReportLatency();
        // TimeUnit truncates, so for example 1,999 µs becomes 1 ms.
        return TimeUnit.MICROSECONDS.toMillis(maxLatency);
    }

    public synchronized boolean flush() {
        return mAccelerometer.flush();
    }

    public static interface MotionListener {
        void onMotionChanged(AccelerationEvent event);
    }

    private static final class EventHandler implements WakefulAccelerometer.AccelerationEventListener {
        private static final float FREQUENCY_HZ = 15;
        /**
         * The counter climbs from 0 to 16 while events are dropped, and dispatch begins once it
         * exceeds 15. That discards 16 resampled events after each start, about one second at 15
         * Hz.
         */
        private static final int EVENT_SKIP_COUNT = 15;
        /**
         * Copy-on-write lets dispatch iterate over a snapshot while listeners are added or removed
         * from other threads.
         */
        private List<MotionListener> mListeners = new CopyOnWriteArrayList<MotionListener>();
        private Resampler mResampler = new Resampler(FREQUENCY_HZ);
        private int mSkipCount;

        public EventHandler() {
        }

        public void reset() {
            mResampler.clear();
            mSkipCount = 0;
        }

        public synchronized void addMotionListener(MotionListener l) {
            if (!mListeners.contains(l)) {
                mListeners.add(l);
            }
        }

        public synchronized void removeMotionListener(MotionListener l) {
            if (mListeners.contains(l)) {
                mListeners.remove(l);
            }
        }

        @Override
        public void onAccelerationChanged(AccelerationEvent event) {
            mResampler.push(event);
            // One pushed event can release zero or several resampled events, and every one queued
            // so far is drained here before returning.
            while (!mResampler.isEmpty()) {
                AccelerationEvent interpolatedEvent = mResampler.poll();
                if (interpolatedEvent == null) {
                    break;
                }
                if (mSkipCount > EVENT_SKIP_COUNT) {
                    dispatchMotionChanged(interpolatedEvent);
                } else {
                    mSkipCount++;
                }
            }
        }

        private synchronized void dispatchMotionChanged(AccelerationEvent event) {
            for (MotionListener l : mListeners) {
                l.onMotionChanged(event);
            }
        }


        @Override
        public void onFlushCompleted() {
            DebugLog.time("");
        }

    }

}
