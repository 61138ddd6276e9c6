package com.velnenor.sleeprec.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.velnenor.sleeprec.util.TimeUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Class which represents one sleep state entry.
 */
public class SleepStateEntry {

    /**
     * Represents an invalid ID of a sleep state entry.
     */
    public static final long INVALID_ID = -1;

    /**
     * Represents an invalid value of a sleep state.
     */
    public static final int INVALID_VALUE = Integer.MIN_VALUE;

    /**
     * Field store keyed by column name; toContentValues hands this map out directly.
     */
    private ContentValues mValues;

    private SleepStateEntry() {
        mValues = new ContentValues();
    }

    /**
     * Creates a new instance with initial values.
     *
     * @param values the initial ContentValues
     */
    public SleepStateEntry(ContentValues values) {
        // Copies the entries, so later puts on the caller's map do not reach this entry.
        mValues = new ContentValues();
        mValues.putAll(values);
    }

    /**
     * Creates a SleepStateEntry object from a cursor object.
     *
     * @param c the cursor
     * @return a new SleepStateEntry object
     */
    public static SleepStateEntry fromCursor(Cursor c) {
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

        return new SleepStateEntry(cv);
    }

    /**
     * Returns the ID of the entry.
     *
     * @return the ID
     */
    public long getId() {
        // An absent _id, as on entries made by the Builder, gives INVALID_ID.
        return mValues.containsKey("_id") ? mValues.getAsLong("_id") : INVALID_ID;
    }

    /**
     * Sets the record ID which this entry belongs to.
     *
     * @param recordId the record ID
     */
    public void setRecordId(long recordId) {
        mValues.put("record_id", recordId);
    }

    /**
     * Returns the record ID which this entry belongs to.
     *
     * @return the record ID
     */
    public long getRecordId() {
        return mValues.containsKey("record_id")
                ? mValues.getAsLong("record_id")
                : INVALID_ID;
    }

    /**
     * Private: only the Builder sets times and the value.
     */
    private void setStartTime(DateTime startTime) {
        String dateString = TimeUtils.getUtcInIso8601(startTime);
        mValues.put("start_time", dateString);
    }

    /**
     * Returns the start time.
     *
     * @return the starting DateTime for this sleep state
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
     * @return the ending DateTime for this sleep state
     */
    public DateTime getEndTime() {
        String dateString = mValues.getAsString("end_time");
        return TextUtils.isEmpty(dateString)
                ? null : DateTime.parse(dateString).withZoneRetainFields(DateTimeZone.UTC);
    }

    private void setValue(int value) {
        mValues.put("value", value);
    }

    /**
     * Returns the value of the entry.
     *
     * @return the value
     */
    public int getValue() {
        // INVALID_VALUE is returned when the key is absent or null.
        int value = INVALID_VALUE;
        if (mValues.containsKey("value")) {
            Integer val = mValues.getAsInteger("value");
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
     * Builder class for building {@link SleepStateEntry} objects.
     */
    public static final class Builder {

        private SleepStateEntry mEntry;

        /**
         * Creates a new sleep state entry with the following parameters.
         *
         * @param start the start time
         */
        public Builder(DateTime start) {
            mEntry = new SleepStateEntry();
            mEntry.setStartTime(start);
        }

        /**
         * Optional; without it getRecordId returns INVALID_ID.
         */
        public Builder setRecordId(long recordId) {
            mEntry.setRecordId(recordId);
            return this;
        }

        /**
         * Optional; without it getValue returns INVALID_VALUE.
         */
        public Builder setValue(int value) {
            mEntry.setValue(value);
            return this;
        }

        /**
         * Creates an instance of the {@link SleepStateEntry} with the given end time.
         *
         * @param endTime end time of the record
         * @return the sleep state entry
         */
        public SleepStateEntry build(DateTime endTime) {
            // Returns the same instance on each call, so a second build overwrites the end time of
            // the entry already returned.
            mEntry.setEndTime(endTime);
            return mEntry;
        }
    }
}
