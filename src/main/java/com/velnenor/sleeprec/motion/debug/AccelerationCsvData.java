package com.velnenor.sleeprec.motion.debug;

import com.velnenor.sleeprec.sensor.AccelerationEvent;

/**
 * Represents a CSV line for acceleration data
 *
 */
public class AccelerationCsvData implements CsvObject {

    private long mId;

    private long mSystemTimestamp;

    private long mEventTimestamp;

    private float[] mValues;

    /**
     * Creates an acceleration CSV data object.
     *
     * @param id The line ID.
     * @param timestamp The system timestamp.
     * @param event The {@code AccelerationEvent}.
     */
    public AccelerationCsvData(long id, long timestamp, AccelerationEvent event) {
        mId = id;
        mSystemTimestamp = timestamp;
        mEventTimestamp = event.getTimestamp();
        // Stores whatever array getValues() returns. toCsvString reads indexes 0 to 2, so the
        // event must carry at least three values.
        mValues = event.getValues();
    }

    @Override
    public String toCsvString() {
        // Produces one line of six columns: id, system time, event time and three values. An array
        // shorter than three throws ArrayIndexOutOfBoundsException.
        String csv = mId + "," + mSystemTimestamp + "," + mEventTimestamp
                + "," + mValues[0] + "," + mValues[1] + "," + mValues[2];
        return csv;
    }
}
