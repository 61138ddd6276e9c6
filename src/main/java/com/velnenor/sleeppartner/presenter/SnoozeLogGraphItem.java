package com.velnenor.sleeppartner.presenter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Represents a snooze entry on a day
 */
public class SnoozeLogGraphItem {

    /** Snooze time */
    private long mSnoozeTime;

    /** Date of the snooze */
    private DateTime mDate;

    /**
     * Constructor
     * @param snoozeTime snooze time
     * @param date date
     */
    public SnoozeLogGraphItem(long snoozeTime, DateTime date) {
        // The DateTime is kept as given; Joda DateTime is immutable, so sharing it with the caller
        // cannot change this item.
        mSnoozeTime = snoozeTime;
        mDate = date;
    }

    /**
     * Gets the date.
     * @return the date.
     */
    public DateTime getDate() {
        return mDate;
    }

    /**
     * Gets the snooze time.
     * @return the snooze time.
     */
    public long getSnoozeTime() {
        return mSnoozeTime;
    }

    /**
     * Get date time in default time zone
     * @return default time zone DateTime
     */
    public DateTime getDateTimeWithDefaultZone() {
        // The same instant expressed in the device's current default zone; mDate itself keeps its
        // own zone.
        return getDate().withZone(DateTimeZone.getDefault());
    }
}
