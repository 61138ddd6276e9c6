package com.velnenor.sleeppartner;

import com.velnenor.sleeprec.util.TimeUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Hours;

/**
 * The class is to express the date-time based on life rhythm
 */
public class LifeRhythmDateTime {
    //Offset for the day starts from hour. In general, sleep time is about midnight.
    private int mOffsetHours = 0;
    private int mOffsetMinute = 0;
    private DateTime mDateTime;
    private int mLifeRhythmDay;

    public LifeRhythmDateTime(DateTime dateTime) {
        mDateTime = dateTime;
    }

    public static LifeRhythmDateTime now(){
        return new LifeRhythmDateTime(DateTime.now());
    }

    public static LifeRhythmDateTime now(DateTimeZone zone){
        return new LifeRhythmDateTime(DateTime.now(zone));
    }

    /**
     * Set the offset from midnight for the day. Hour counter is used here.
     *
     * @param offset offset from 0:00 for the day
     * @return this
     */
    public LifeRhythmDateTime setOffset(int offset) {
        // The mutators change this object in place and return it, unlike the immutable DateTime
        // they wrap.
        LifeRhythmDateTime r = this;
        mOffsetHours = offset;
        // Example: an offset of 3 hours gives 180 minutes.
        mOffsetMinute = Hours.hours(offset).toStandardMinutes().getMinutes();
        return r;
    }

    public DateTime getDateTime() {
        return mDateTime;
    }

    public LifeRhythmDateTime plusDays(int num) {
        LifeRhythmDateTime r = this;
        mDateTime = mDateTime.plusDays(num);
        return r;
    }

    public int getDayOfYear() {
        mDateTime.getDayOfYear();
        int minutesOfDay = mDateTime.getHourOfDay();

        // Hours before the offset still count as the previous day. With offset 3, 02:00 on day 100
        // gives 99, and on day 1 it gives 0.
        if (minutesOfDay < mOffsetHours) {
            mLifeRhythmDay = mDateTime.getDayOfYear() - 1;
        } else {
            mLifeRhythmDay = mDateTime.getDayOfYear();
        }

        return mLifeRhythmDay;
    }

    public int getMinuteOfDay() {
        mDateTime.getMinuteOfDay();

        // The offset minutes are added, so with offset 3, 23:30 (1410) gives 1590. Values can go
        // past 1440.
        return mDateTime.getMinuteOfDay() + mOffsetMinute;
    }

    public LifeRhythmDateTime withZone(DateTimeZone zone) {
        LifeRhythmDateTime r = this;
        mDateTime = mDateTime.withZone(zone);
        return r;
    }

    public LifeRhythmDateTime withTime(int hourOfDay, int minuteOfHour, int secondOfMinute, int millisOfSecond) {
        LifeRhythmDateTime r = this;
        // Hours from 24 roll over to the next day, so 24 becomes 00:00 and 26 02:00 tomorrow.
        if (hourOfDay >= 24) {
            mDateTime = mDateTime.plusDays(1).withTime(hourOfDay - 24, minuteOfHour, secondOfMinute,
                    millisOfSecond);
        } else {
            mDateTime = mDateTime.withTime(hourOfDay, minuteOfHour, secondOfMinute, millisOfSecond);
        }
        return r;
    }

    public boolean isBefore(LifeRhythmDateTime lifeRhythmDateTime) {
        return mDateTime.isBefore(lifeRhythmDateTime.getDateTime());

    }

    public boolean isAfter(LifeRhythmDateTime lifeRhythmDateTime) {
        return mDateTime.isAfter(lifeRhythmDateTime.getDateTime());
    }

    @Override
    public String toString() {
        return mDateTime.toString();
    }

    public String toStringWithUtcInIso8601() {
        return TimeUtils.getUtcInIso8601(mDateTime);
    }
}
