package com.velnenor.sleeprec.motion;

import com.velnenor.sleeprec.sensor.AccelerationEvent;

import java.util.LinkedList;

/**
 * Sliding window of acceleration deltas. Each stored value is the distance between an event and
 * the one before it, and mSum holds their running total.
 */
public class AccelerationBuffer {
    private LinkedList<AccelerationEvent> mEvents;
    private LinkedList<Float> mVectors;
    private AccelerationEvent mLastEvent;
    private long mCapacity;
    private float mSum;

    public AccelerationBuffer(long capacity) {
        mEvents = new LinkedList<AccelerationEvent>();
        mVectors = new LinkedList<Float>();
        mCapacity = capacity;
    }

    /**
     * Append a given event to the tail. If the difference between the timestamp in the given event and that in the
     * first event in the buffer is greater than or equal to the length of time set in {@link #mCapacity}, remove old
     * events from the head.
     *
     * @param event the given event to append
     * @return true if the old event(s) is removed since the duration exceeds; false otherwise
     */
    public synchronized boolean add(AccelerationEvent event) {
        boolean removed = false;
        // The very first event only seeds mLastEvent and is not stored, because there is no
        // earlier event to measure against.
        if (mLastEvent == null) {
            mLastEvent = event;
            return removed;
        }
        mEvents.offer(event);
        float value = calculateVector(mLastEvent, event);
        mSum += value;
        mVectors.offer(value);
        mLastEvent = event;

        // Capacity is a time span in timestamp units, not a count. With capacity 30 s, an event 30
        // s after the head drops heads until the span is under 30 s.
        while (isFull(event)) {
            mEvents.poll();
            Float v = mVectors.poll();
            mSum -= (v != null) ? v : 0;
            removed = true;
        }
        return removed;
    }

    /**
     * Calculate the difference of two events in three axis. Given two acceleration events (i.e. [a_1, b_1, c_1] and
     * [a_2, b_2, c_2]), the resulted value is calculated by
     * sqrt((a_1 - a_2)^2 + (b_1 - b_2)^2 + (c_1 - c_2)^2).
     */
    private float calculateVector(AccelerationEvent lastEvent, AccelerationEvent event) {
        float deltaX = lastEvent.getX() - event.getX();
        float deltaY = lastEvent.getY() - event.getY();
        float deltaZ = lastEvent.getZ() - event.getZ();
        float total = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
        return (float) Math.sqrt(total);
    }

    private synchronized boolean isFull(AccelerationEvent event) {
        boolean isFull = false;
        AccelerationEvent firstEvent = peekFirst();
        if (firstEvent != null) {
            long duration = event.getTimestamp() - firstEvent.getTimestamp();
            if (duration >= mCapacity) {
                isFull = true;
            }
        }
        return isFull;
    }

    public synchronized AccelerationEvent poll() {
        AccelerationEvent event = mEvents.poll();
        Float v = mVectors.poll();
        mSum -= (v != null) ? v : 0;
        return event;
    }

    public synchronized AccelerationEvent peekFirst() {
        return mEvents.peekFirst();
    }

    public synchronized AccelerationEvent peekLast() {
        return mEvents.peekLast();
    }


    public synchronized AccelerationEvent get(int i) {
        return mEvents.get(i);
    }

    public synchronized float getSum() {
        return mSum;
    }

    public synchronized float getVector(int i) {
        return mVectors.get(i);
    }

    /**
     * On an empty buffer this is 0/0 in float, giving NaN rather than an exception.
     */
    public synchronized float getAverage() {
        return mSum / size();
    }

    /**
     * Calculate the variance of all vectors in the buffer.
     *
     * @return a variance
     */
    public synchronized float getVariance() {
        // Population variance (divides by size, not size - 1) of the stored deltas.
        int size = size();
        float average = mSum / size;
        float sumSquare = 0;
        for (int i = 0; i < size; i++) {
            float vector = getVector(i);
            sumSquare += (vector - average) * (vector - average);
        }
        return sumSquare / size;
    }


    public synchronized int size() {
        return mEvents.size();
    }

    /**
     * mLastEvent is kept, so the next add still measures against the last event seen before
     * clearing.
     */
    public synchronized void clear() {
        mEvents.clear();
        mVectors.clear();
        mSum = 0;
    }
}
