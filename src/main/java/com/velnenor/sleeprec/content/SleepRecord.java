package com.velnenor.sleeprec.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.velnenor.sleeprec.util.TimeUtils;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

/**
 * Class which represents one sleep record.
 */
public class SleepRecord {

    /**
     * Represents an invalid ID of a sleep record.
     */
    public static final long INVALID_ID = -1;

    /**
     * Field store keyed by column name; toContentValues hands this map out directly.
     */
    private ContentValues mValues;

    public SleepRecord() {
        mValues = new ContentValues();
    }

    /**
     * Creates a new instance with initial values.
     *
     * @param values the initial ContentValues
     */
    public SleepRecord(ContentValues values) {
        // Copies the entries, so later puts on the caller's map do not reach this record.
        mValues = new ContentValues();
        mValues.putAll(values);
    }

    /**
     * Creates a SleepRecord object from a cursor object.
     *
     * @param c the cursor
     * @return a new SleepRecord object
     */
    public static SleepRecord fromCursor(Cursor c) {
        ContentValues cv = new ContentValues();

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

        return new SleepRecord(cv);
    }

    /**
     * Returns the ID of the entry.
     *
     * @return the ID
     */
    public long getId() {
        return mValues.containsKey("_id") ? mValues.getAsLong("_id") : INVALID_ID;
    }

    /**
     * Sets the start time of the record.
     *
     * @param startTime the start time
     */
    public void setStartTime(DateTime startTime) {
        String dateString = TimeUtils.getUtcInIso8601(startTime);
        mValues.put("start_time", dateString);
    }

    /**
     * Returns the start time of the record.
     *
     * @return the start time
     */
    public DateTime getStartTime() {
        String dateString = mValues.getAsString("start_time");
        // The wall-clock fields of the stored text are read as UTC, whatever offset it carries;
        // absent or empty text gives null.
        return TextUtils.isEmpty(dateString)
                ? null : DateTime.parse(dateString).withZoneRetainFields(DateTimeZone.UTC);
    }

    /**
     * Sets the end time of the record.
     *
     * @param endTime the end time
     */
    public void setEndTime(DateTime endTime) {
        String dateString = TimeUtils.getUtcInIso8601(endTime);
        mValues.put("end_time", dateString);
    }

    /**
     * Returns the end time of the record.
     *
     * @return the end time
     */
    public DateTime getEndTime() {
        String dateString = mValues.getAsString("end_time");
        return TextUtils.isEmpty(dateString)
                ? null : DateTime.parse(dateString).withZoneRetainFields(DateTimeZone.UTC);
    }

    /**
     * Sets alarm time for the record
     *
     * @param alarmTime the alarm time in ISO8601 format
     */
    public void setAlarmTime(String alarmTime) {
        // Stored as given, with no conversion. getAlarmTime later parses it with DateTime.parse,
        // which throws on text it cannot read, and takes its fields as UTC.
        mValues.put("alarm_time", alarmTime);
    }

    /**
     * Sets alarm time for the record
     *
     * @param alarmTime the alarm time
     */
    public void setAlarmTime(DateTime alarmTime) {
        String dateString = TimeUtils.getUtcInIso8601(alarmTime);
        mValues.put("alarm_time", dateString);
    }

    /**
     * Returns the alarm time of the record.
     *
     * @return the alarm time
     */
    public DateTime getAlarmTime() {
        String dateString = mValues.getAsString("alarm_time");
        return TextUtils.isEmpty(dateString)
                ? null : DateTime.parse(dateString).withZoneRetainFields(DateTimeZone.UTC);
    }

    /**
     * Sets the targetted wake up time of the user.
     *
     * @param dateTime the DateTime of the wake up time
     */
    public void setTargetWakeUpTime(DateTime dateTime) {
        String dateString = TimeUtils.getUtcInIso8601(dateTime);
        mValues.put("target_wake_up_time", dateString);
    }

    /**
     * Returns the targetted wake up time of the user.
     *
     * @return the date time
     */
    public DateTime getTargetWakeUpTime() {
        String dateString = mValues.getAsString("target_wake_up_time");
        return TextUtils.isEmpty(dateString)
                ? null : DateTime.parse(dateString).withZoneRetainFields(DateTimeZone.UTC);
    }

    /**
     * Sets the targetted bed in time of the user.
     *
     * @param dateTime the DateTime of the bed in time
     */
    public void setTargetBedInTime(DateTime dateTime) {
        String dateString = TimeUtils.getUtcInIso8601(dateTime);
        mValues.put("target_bed_in_time", dateString);
    }

    /**
     * Returns the targetted bed in time of the user.
     *
     * @return the date time
     */
    public DateTime getTargetBedInTime() {
        String dateString = mValues.getAsString("target_bed_in_time");
        return TextUtils.isEmpty(dateString)
                ? null : DateTime.parse(dateString).withZoneRetainFields(DateTimeZone.UTC);
    }

    /**
     * Sets the snooze count for the record.
     *
     * @param count the snooze count
     */
    public void setSnoozeCount(int count) {
        mValues.put("snooze_count", count);
    }

    /**
     * Returns the snooze count for the record.
     *
     * @return the snooze count
     */
    public int getSnoozeCount() {
        Integer val = mValues.getAsInteger("snooze_count");
        // An absent or null count reads as 0.
        return val != null ? val : 0;
    }

    /**
     * Converts this object to a ContentValues object.
     *
     * @return a ContentValues object
     */
    public ContentValues toContentValues() {
        // Returns the live map, not a copy, so changes made through it alter this record.
        return mValues;
    }

    /**
     * Returns the bed in time diff
     *
     * @return time diff
     */
    public Duration getBedInDiff() {
        DateTime targetTime = getTargetBedInTime();
        DateTime bedInTime = getStartTime();
        // Only hour and minute are compared, in the default zone; dates are ignored. A missing
        // time gives a zero or near-zero Duration.
        return (targetTime == null || bedInTime == null)
                ? calcDiff(null, null)
                : calcDiff(targetTime.withZone(DateTimeZone.getDefault()),
                bedInTime.withZone(DateTimeZone.getDefault()));
    }

    /**
     * Returns the wake up diffrence time
     *
     * @return time diff
     */
    public Duration getWakeUpDiff() {
        DateTime targetTime = getTargetWakeUpTime();
        DateTime wakeUpTime = getEndTime();
        // Same rules as getBedInDiff, applied to the end time and the target wake-up time.
        return (targetTime == null || wakeUpTime == null)
                ? calcDiff(null, null)
                : calcDiff(targetTime.withZone(DateTimeZone.getDefault()),
                wakeUpTime.withZone(DateTimeZone.getDefault()));
    }

    private static Duration calcDiff(DateTime target, DateTime actual) {
        // With a null argument the result spans two successive now() readings, so it is zero or a
        // few milliseconds.
        return (target == null || actual == null)
                ? new Duration(DateTime.now(), DateTime.now())
                : _calcDiff(target.getHourOfDay(), target.getMinuteOfHour(),
                actual.getHourOfDay(), actual.getMinuteOfHour());
    }

    private static Duration _calcDiff(int hour1, int min1, int hour2, int min2) {
        // Both times of day in milliseconds since midnight.
        long targetMillis = TimeUnit.HOURS.toMillis(hour1) + TimeUnit.MINUTES.toMillis(min1);
        long actualMillis = TimeUnit.HOURS.toMillis(hour2) + TimeUnit.MINUTES.toMillis(min2);
        // The result lies in (-12h, 12h]; a positive value means the actual time came before the
        // target. Example: target 23:00 and bed-in 01:00 give 22h, then -2h. Equal times take the
        // second branch, giving 24h, which becomes 0.
        long diff = (targetMillis > actualMillis)
                ? targetMillis - actualMillis : TimeUnit.DAYS.toMillis(1) - actualMillis + targetMillis;

        // A diff over 12 hours is counted backwards, so the result stays within half a day.
        if (diff > TimeUnit.HOURS.toMillis(12)) {
            diff -= TimeUnit.DAYS.toMillis(1);
        }

        // plus adds exact milliseconds, so the Duration's length equals diff even across a
        // daylight-saving change.
        DateTime startTime = DateTime.now().withTime(hour2, min2, 0, 0);
        DateTime endTime = startTime.plus(diff);
        return new Duration(startTime, endTime);
    }
}
