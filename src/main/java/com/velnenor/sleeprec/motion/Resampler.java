/*
 * Converts irregularly timed acceleration events into evenly spaced ones at a fixed rate by linear
 * interpolation. push() takes each new sample and queues every grid timestamp between the previous
 * sample and this one, and poll() hands them out in order. A fresh start, a gap over one second or
 * a backwards timestamp restarts the grid at the new sample.
 */
package com.velnenor.sleeprec.motion;

import com.velnenor.sleeprec.sensor.AccelerationEvent;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class Resampler {
    private static final long INVALID_TIMESTAMP = -1;
    private LinkedList<AccelerationEvent> mInterpolatedEvents;
    private AccelerationEvent mLastEvent;
    private long mLastTimestamp = INVALID_TIMESTAMP;
    /**
     * Gaps longer than this restart interpolation; a gap of exactly one second is still
     * interpolated.
     */
    private long MAX_DURATION_NANOS = TimeUnit.SECONDS.toNanos(1);
    private float mRate;
    private long mIntervalNanos;

    public Resampler(float rate) {
        if (rate <= 0) {
            throw new IllegalArgumentException("Target rate should not be less than zero");
        }
        mRate = rate;
        // At 15 Hz this gives about 66.7 ms between output events.
        mIntervalNanos = (long) ((1f / rate) * TimeUnit.SECONDS.toNanos(1));
        mInterpolatedEvents = new LinkedList<AccelerationEvent>();
        // The -1 timestamp makes the first push always take the reset path.
        mLastEvent = new AccelerationEvent(0, 0, 0, 0, INVALID_TIMESTAMP);
    }

    public double getRate() {
        return mRate;
    }

    public boolean isEmpty() {
        return mInterpolatedEvents.isEmpty();
    }

    public void clear() {
        mLastTimestamp = INVALID_TIMESTAMP;
        mInterpolatedEvents.clear();
        mLastEvent = new AccelerationEvent(0, 0, 0, 0, INVALID_TIMESTAMP);
    }

    public void push(AccelerationEvent event) {
        long lastTimestamp = mLastEvent.getTimestamp();
        final long curTimestamp = event.getTimestamp();

        boolean shouldReset = false;
        // On reset the event only becomes the new anchor and nothing is emitted, so output begins
        // after the second sample.
        if (lastTimestamp < 0 || MAX_DURATION_NANOS < curTimestamp - lastTimestamp || curTimestamp < lastTimestamp) {
            shouldReset = true;
        }

        if (shouldReset) {
            mLastEvent = event;
            mLastTimestamp = curTimestamp;
            return;
        }

        final float curX = event.getX();
        final float curY = event.getY();
        final float curZ = event.getZ();
        final float lastX = mLastEvent.getX();
        final float lastY = mLastEvent.getY();
        final float lastZ = mLastEvent.getZ();

        // Linearly interpolate events at fixed intervals between the last and the current event.
        long ts = mLastTimestamp + mIntervalNanos;
        while (ts <= curTimestamp) {
            float percentage = (float) (ts - lastTimestamp) / (curTimestamp - lastTimestamp);
            int accuracy = mLastEvent.getAccuracy();
            float newX = lastX + (curX - lastX) * percentage;
            float newY = lastY + (curY - lastY) * percentage;
            float newZ = lastZ + (curZ - lastZ) * percentage;
            AccelerationEvent e0 = new AccelerationEvent(accuracy, newX, newY, newZ, ts);
            mInterpolatedEvents.offer(e0);
            mLastTimestamp = ts;
            ts = ts + mIntervalNanos;
        }

        mLastEvent = event;
    }

    public AccelerationEvent poll() {
        return mInterpolatedEvents.poll();
    }

}
