package com.velnenor.sleeprec.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * Wrapper for accelerometer sensor event that enables test cases.
 */
public class AccelerationEvent {
    private int mAccuracy;
    private float[] mValues;
    private long mTimestamp;

    /**
     * Constructor.
     *
     * @param event the sensor event
     * @throws IllegalArgumentException if the event is not for a linear acceleration sensor
     */
    public AccelerationEvent(SensorEvent event) {
        Sensor sensor = event.sensor;
        // Only linear acceleration events are accepted; any other sensor type throws.
        if (sensor.getType() != Sensor.TYPE_LINEAR_ACCELERATION) {
            throw new IllegalArgumentException("Event is not for accelerometer");
        }
        mAccuracy = event.accuracy;
        // Copied, so later writes to the event's array do not change this object.
        mValues = event.values.clone();
        mTimestamp = event.timestamp;
    }

    /**
     * Constructor.
     *
     * @param accuracy the accuracy for the event
     * @param x the acceleration in the x-direction
     * @param y the acceleration in the y-direction
     * @param z the acceleration in the z-direction
     * @param timestamp the timestamp
     */
    public AccelerationEvent(int accuracy, float x, float y, float z, long timestamp) {
        // Builds a three-element array, which the delegating constructor copies again.
        this(accuracy, new float[] {x, y, z}, timestamp);
    }

    /**
     * Constructor.
     *
     * @param accuracy the accuracy for the event
     * @param values the acceleration values for the x, y, and z-direction
     * @param timestamp the timestamp
     */
    public AccelerationEvent(int accuracy, float[] values, long timestamp) {
        mAccuracy = accuracy;
        // The getters read indexes 0 to 2, so an array shorter than three makes them throw
        // ArrayIndexOutOfBoundsException.
        mValues = values.clone();
        mTimestamp = timestamp;
    }

    /**
     * Returns the sensor type.
     *
     * @return the sensor type
     */
    public int getType() {
        return Sensor.TYPE_ACCELEROMETER;
    }

    /**
     * Returns the accuracy for this event.
     *
     * @return the accuracy
     */
    public int getAccuracy() {
        return mAccuracy;
    }

    /**
     * Returns the acceleration in the x-direction.
     *
     * @return the x-value
     */
    public float getX() {
        return mValues[0];
    }

    /**
     * Returns the acceleration in the y-direction.
     *
     * @return the y-value
     */
    public float getY() {
        return mValues[1];
    }

    /**
     * Returns the acceleration in the z-direction.
     *
     * @return the z-value
     */
    public float getZ() {
        return mValues[2];
    }

    /**
     * Returns the accelerator values, use {@link #getX()}, {@link #getY()} and {@link #getZ()}
     * instead.
     *
     * @return the acceleration values
     * @see #getX()
     * @see #getY()
     * @see #getZ()
     */
    public float[] getValues() {
        // A copy is returned so callers cannot change this event.
        return mValues.clone();
    }

    /**
     * Returns the timestamp for this event.
     *
     * @return the timestamp
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Returns true if this event equals to the other for all fields.
     *
     * @param other the other event to test
     * @return true if the event is the same for all fields
     */
    public boolean eventEquals(AccelerationEvent other) {
        // Uses exact float comparison, so NaN never matches itself, while 0.0f and -0.0f count as
        // equal.
        int accuracy = other.getAccuracy();
        float x = other.getX();
        float y = other.getY();
        float z = other.getZ();
        long timestamp = other.getTimestamp();
        return mAccuracy == accuracy
            && mTimestamp == timestamp
            && mValues[0] == x
            && mValues[1] == y
            && mValues[2] == z;
    }

    @Override
    public String toString() {
        // Only x, y and z are printed; accuracy and timestamp are left out.
        String result = new StringBuilder()
            .append("[")
            .append(mValues[0]).append(",")
            .append(mValues[1]).append(",")
            .append(mValues[2])
            .append("]")
            .toString();
        return result;
    }
}
