package com.velnenor.sleeprec.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.velnenor.sleeprec.util.TimeUtils;

import java.math.BigDecimal;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Class which represents one motion entry.
 */
public class MotionEntry {

    /**
     * Represents an invalid ID of a motion entry.
     */
    public static final long INVALID_ID = -1;

    /**
     * Represents an invalid value of a motion entry.
     */
    public static final float INVALID_VALUE = Float.MIN_VALUE;

    /**
     * Backing store for all fields, keyed by column name; absent keys make the getters return
     * their defaults.
     */
    private ContentValues mValues;

    private MotionEntry() {
        mValues = new ContentValues();
    }

    /**
     * Creates a new instance with initial values.
     *
     * @param values the initial ContentValues
     */
    public MotionEntry(ContentValues values) {
        // Copies the entries, so later puts on the caller's map do not reach this entry.
        mValues = new ContentValues();
        mValues.putAll(values);
    }

    /**
     * Creates a MotionEntry object from a cursor object.
     *
     * @param c the cursor
     * @return a new MotionEntry object
     */
    public static MotionEntry fromCursor(Cursor c) {
        ContentValues cv = new ContentValues();

        // Every non-NULL column becomes a key, so the query's projection decides which fields are
        // present.
        String[] names = c.getColumnNames();
        final int nameCount = names.length;
        for (int i = 0; i < nameCount; i++) {
            if (!c.isNull(i)) {
                int type = c.getType(i);
                switch (type) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        // Cursor.getInt leaves out-of-range results implementation-defined, so ids
                        // beyond int range are not guaranteed intact.
                        cv.put(names[i], c.getInt(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        cv.put(names[i], c.getFloat(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        cv.put(names[i], c.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        cv.put(names[i], c.getBlob(i));
                        break;
                    default:
                        // Ignore Cursor.FIELD_TYPE_NULL and unknown types
                }
            }
        }

        return new MotionEntry(cv);
    }

    /**
     * Returns the ID of the motion entry.
     *
     * @return the ID
     */
    public long getId() {
        return mValues.containsKey("_id") ? mValues.getAsLong("_id") : INVALID_ID;
    }

    /**
     * Sets the record ID which this motion entry belongs to.
     *
     * @param recordId the record ID
     */
    public void setRecordId(long recordId) {
        mValues.put("record_id", recordId);
    }

    /**
     * Returns the record ID which this motion entry belongs to.
     *
     * @return the record ID
     */
    public long getRecordId() {
        return mValues.containsKey("record_id")
                ? mValues.getAsLong("record_id")
                : INVALID_ID;
    }

    /**
     * Private: only the Builder sets times and values.
     */
    private void setStartTime(DateTime startTime) {
        String dateString = TimeUtils.getUtcInIso8601(startTime);
        mValues.put("start_time", dateString);
    }

    /**
     * Returns the start time.
     *
     * @return the starting DateTime for this motion entry
     */
    public DateTime getStartTime() {
        String dateString = mValues.getAsString("start_time");
        // The wall-clock fields of the stored text are read as UTC, whatever offset it carries;
        // absent or empty text gives null.
        return TextUtils.isEmpty(dateString)
                ? null : DateTime.parse(dateString).withZoneRetainFields(DateTimeZone.UTC);
    }

    private void setEndTime(DateTime endTime) {
        String dateString = TimeUtils.getUtcInIso8601(endTime);
        mValues.put("end_time", dateString);
    }

    /**
     * Returns the end time.
     *
     * @return the ending DateTime for this motion entry
     */
    public DateTime getEndTime() {
        String dateString = mValues.getAsString("end_time");
        return TextUtils.isEmpty(dateString)
                ? null : DateTime.parse(dateString).withZoneRetainFields(DateTimeZone.UTC);
    }

    private void setValue(float value) {
        // Always round to scale of 2
        float scaleValue = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        mValues.put("value", scaleValue);
    }

    /**
     * Returns the value of the motion entry.
     *
     * @return the value
     */
    public float getValue() {
        // INVALID_VALUE, Float.MIN_VALUE, is the smallest positive float, not the most negative;
        // it is returned when the key is absent or null.
        float value = INVALID_VALUE;
        if (mValues.containsKey("value")) {
            Float val = mValues.getAsFloat("value");
            if (val != null) {
                value = val;
            }
        }
        return value;
    }

    private void setAverage(float value) {
        // Stored unrounded, unlike value.
        mValues.put("average", value);
    }

    /**
     * Returns the average value of the motion entry.
     *
     * @return the average value
     */
    public float getAverage() {
        float value = INVALID_VALUE;
        if (mValues.containsKey("average")) {
            Float val = mValues.getAsFloat("average");
            if (val != null) {
                value = val;
            }
        }
        return value;
    }

    private void setVariance(float value) {
        mValues.put("variance", value);
    }

    /**
     * Returns the variance value of the motion entry.
     *
     * @return the variance value
     */
    public float getVariance() {
        float value = INVALID_VALUE;
        if (mValues.containsKey("variance")) {
            Float val = mValues.getAsFloat("variance");
            if (val != null) {
                value = val;
            }
        }
        return value;
    }

    /**
     * Converts this object to a ContentValues object.
     *
     * @return a ContentValues object
     */
    public ContentValues toContentValues() {
        // Returns the live map, not a copy, so changes made through it alter this entry.
        return mValues;
    }

    /**
     * Builder class for building {@link MotionEntry} objects.
     */
    public static final class Builder {

        private MotionEntry mEntry;

        /**
         * Creates a new motion entry with the following parameters.
         *
         * @param start the start time
         */
        public Builder(DateTime start) {
            // The start time is fixed here; the end time is set only in build.
            mEntry = new MotionEntry();
            mEntry.setStartTime(start);
        }

        /**
         * Sets the record id for this motion entry.
         *
         * @param recordId the record id
         * @return the builder
         */
        public Builder setRecordId(long recordId) {
            mEntry.setRecordId(recordId);
            return this;
        }

        /**
         * Sets the value for this motion entry.
         *
         * @param value the value
         * @return the builder
         */
        public Builder setValue(float value) {
            mEntry.setValue(value);
            return this;
        }

        /**
         * Sets the average for this motion entry.
         *
         * @param average the average value
         * @return the builder
         */
        public Builder setAverage(float average) {
            mEntry.setAverage(average);
            return this;
        }

        /**
         * Sets the variance for this motion entry.
         *
         * @param variance the variance value
         * @return the builder
         */
        public Builder setVariance(float variance) {
            mEntry.setVariance(variance);
            return this;
        }

        /**
         * Creates an instance of the {@link MotionEntry} with the given end time.
         *
         * @param endTime end time of the record
         * @return the motion entry
         */
        public MotionEntry build(DateTime endTime) {
            // Returns the same instance on each call, so a second build overwrites the end time of
            // the entry already returned.
            mEntry.setEndTime(endTime);
            return mEntry;
        }
    }
}
