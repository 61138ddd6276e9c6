/*
 * Turns the 15 Hz motion stream from a MotionObserver into fixed-length activity summaries. Each
 * event goes into an AccelerationBuffer that sums the magnitude of change between consecutive
 * events. Once the buffer spans the configured interval (30 seconds by default), the tracker
 * builds a MotionEntry with the sum, mean and variance for that span, sends it to every
 * TrackerListener and clears the buffer. Start, stop and clock, date or time-zone changes are also
 * reported to listeners, the last three as error codes. mLock guards the buffer between the motion
 * callback and stop().
 */
package com.velnenor.sleeprec.motion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.sleeprec.content.MotionEntry;
import com.velnenor.sleeprec.sensor.AccelerationEvent;
import com.velnenor.sleeprec.util.DebugLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class MotionTracker {
    private Context mContext;

    /**
     * These codes are passed to onTrackerError when the clock, date or time zone changes; tracking
     * itself keeps running.
     */
    public static final int ERROR_TIME_CHANGED = 1;
    public static final int ERROR_DATE_CHANGED = 2;
    public static final int ERROR_TIMEZONE_CHANGED = 3;

    private Object mLock = new Object();
    private BroadcastReceiver mTimeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                onError(ERROR_TIME_CHANGED);
            } else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
                onError(ERROR_DATE_CHANGED);
            } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                onError(ERROR_TIMEZONE_CHANGED);
            }
        }
    };
    private List<TrackerListener> mListeners = new CopyOnWriteArrayList<TrackerListener>();
    private MotionObserver mMotionObserver;
    private AccelerationBuffer mBuffer;

    private MotionObserver.MotionListener mMotionListener = new MotionObserver.MotionListener() {
        @Override
        public void onMotionChanged(AccelerationEvent event) {
            synchronized (mLock) {
                // add returns true only when the newest event is at least the buffer's interval
                // later than the oldest. It then drops the oldest events until the span is shorter
                // again, so the entry covers what remains.
                boolean removed = mBuffer.add(event);
                if (removed) {
                    AccelerationEvent first = mBuffer.peekFirst();
                    AccelerationEvent last = mBuffer.peekLast();
                    // Event timestamps are in nanoseconds and are converted to milliseconds for
                    // DateTime; sub-millisecond parts are truncated.
                    DateTime startTime = new DateTime(TimeUnit.NANOSECONDS.toMillis(first.getTimestamp()));
                    DateTime endTime = new DateTime(TimeUnit.NANOSECONDS.toMillis(last.getTimestamp()));
                    // Sum, average and variance are all taken over the per-event change
                    // magnitudes, not the raw axis values; the average is sum divided by event
                    // count.
                    MotionEntry entry = new MotionEntry.Builder(startTime).setValue(mBuffer.getSum())
                            .setAverage(mBuffer.getAverage()).setVariance(mBuffer.getVariance()).build(endTime);
                    // Listeners are called while mLock is held.
                    dispatchTrackerUpdated(entry);
                    DebugLog.d("BUFFER=" + mBuffer.size());
                    // Clearing starts each window fresh, so consecutive entries do not overlap.
                    // The buffer keeps its last event, so the first change in the next window is
                    // measured against the final event of this one.
                    mBuffer.clear();
                }
            }
        }

    };

    public MotionTracker(Context context) {
        // TrackingConfig.getIntervalNanos() gives 30,000,000,000 ns. The other constructor also
        // takes its interval in nanoseconds, because the buffer compares it with differences
        // between event timestamps.
        setUp(context, TrackingConfig.getIntervalNanos());
    }

    public MotionTracker(Context context, long interval) {
        setUp(context, interval);
    }

    private void setUp(Context context, long interval) {
        mContext = context;
        mMotionObserver = new MotionObserver(mContext);
        mMotionObserver.addMotionListener(mMotionListener);
        registerTimeChangeObserver();

        mBuffer = new AccelerationBuffer(interval);
    }

    private void registerTimeChangeObserver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mContext.registerReceiver(mTimeChangeReceiver, filter);
    }

    /**
     * This does not call stop(), so destroying a running tracker sends no onTrackerStopped.
     */
    public void destroy() {
        mMotionObserver.removeMotionListener(mMotionListener);
        mMotionObserver.destroy();
        unregisterTimeChangeObserver();
    }

    private void unregisterTimeChangeObserver() {
        mContext.unregisterReceiver(mTimeChangeReceiver);
    }

    public synchronized void addTrackerListener(TrackerListener l) {
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public synchronized void removeTrackerListener(TrackerListener l) {
        if (mListeners.contains(l)) {
            mListeners.remove(l);
        }
    }

    public synchronized void start() {
        // Listeners get onTrackerStarted only on a stopped-to-started transition, so repeated
        // calls send nothing.
        if (!mMotionObserver.isStarted()) {
            mMotionObserver.start(TrackingConfig.getSensorDelay());
            onStarted();
        }
    }

    protected void onStarted() {
        dispatchTrackerStarted(DateTime.now());
    }

    public synchronized void stop() {
        if (mMotionObserver.isStarted()) {
            mMotionObserver.stop();
            onStopped();
        }
    }

    public synchronized boolean isStarted() {
        return mMotionObserver.isStarted();
    }

    public long getOptimalFlushInterval() {
        return mMotionObserver.getOptimalFlushInterval();
    }

    public synchronized boolean flush() {
        return mMotionObserver.flush();
    }

    protected void onStopped() {
        dispatchTrackerStopped(DateTime.now());
        // Clearing drops a partial window, so no entry mixes samples from before and after the
        // stop.
        resetTracker();
    }

    private void resetTracker() {
        synchronized (mLock) {
            mBuffer.clear();
        }
    }

    protected void onError(int error) {
        dispatchTrackerError(error);
    }

    private void dispatchTrackerStarted(DateTime time) {
        for (TrackerListener l : mListeners) {
            l.onTrackerStarted(time);
        }
    }

    private void dispatchTrackerUpdated(MotionEntry entry) {
        for (TrackerListener l : mListeners) {
            l.onTrackerUpdated(entry);
        }
    }

    private void dispatchTrackerStopped(DateTime time) {
        for (TrackerListener l : mListeners) {
            l.onTrackerStopped(time);
        }
    }

    private void dispatchTrackerError(int error) {
        for (TrackerListener l : mListeners) {
            l.onTrackerError(error);
        }
    }

    public interface TrackerListener {
        void onTrackerStarted(DateTime time);

        void onTrackerUpdated(MotionEntry entry);

        void onTrackerStopped(DateTime time);

        void onTrackerError(int error);
    }
}
