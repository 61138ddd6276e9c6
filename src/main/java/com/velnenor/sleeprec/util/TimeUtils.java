package com.velnenor.sleeprec.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class TimeUtils {

    /**
     * The method will convert the time to UTC timezone and
     * return the time in ISO8601 format.
     * @param dateTime the time to convert
     * @return the time in ISO8601
     */
    public static String getUtcInIso8601(DateTime dateTime) {
        // withZone keeps the instant and changes only the zone used for printing, so 09:30 at
        // +09:00 prints as 00:30. No offset or "Z" is appended.
        DateTime utcTime = dateTime.withZone(DateTimeZone.UTC);
        return utcTime.toString(ISODateTimeFormat.dateHourMinuteSecondMillis());
    }

   /**
    * The method will return the time serialized into yyyyMMddHHmmss
    * @param dateTime the time to convert
    * @return the time in yyyyMMddHHmmss
    */
    public static String toSimpleDateTime(DateTime dateTime) {
        // There are no separators, so fields keep a fixed width. The year is always 4 digits, the
        // others are zero-padded to 2, and hours run 0-23 in the DateTime's own zone.
        DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .appendYear(4, 4)
                .appendMonthOfYear(2)
                .appendDayOfMonth(2)
                .appendHourOfDay(2)
                .appendMinuteOfHour(2)
                .appendSecondOfMinute(2)
                .toFormatter();
        return dateTime.toString(formatter);
    }

    /**
     * The method will return the time serialized into MM/dd
     * @param dateTime the time to convert
     * @return the time in MM/dd
     */
    public static String toSimpleDate(DateTime dateTime) {
        DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .appendMonthOfYear(2)
                .appendLiteral("/")
                .appendDayOfMonth(2)
                .toFormatter();
        return dateTime.toString(formatter);
    }

    /**
     * The method will return the time serialized into (EE)
     * @param dateTime the time to convert
     * @return the time in with (EE)
     */
    public static String toSimpleDayOfWeek(DateTime dateTime) {
        DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .appendLiteral("(")
                .appendDayOfWeekShortText()
                .appendLiteral(")")
                .toFormatter();
        return dateTime.toString(formatter);
    }

    /**
     * The method will return the time serialized into HH:mm
     * @param period the period to convert
     * @return the time in HH:mm
     */
    public static String periodToSimpleTime(Period period) {
        // Each field is printed as stored, without normalization. One hour five minutes gives
        // "01:05" and an empty period "00:00". A period of 90 minutes gives "00:90", and days and
        // seconds are never printed.
        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .minimumPrintedDigits(2)
                .printZeroAlways()
                .appendHours()
                .appendLiteral(":")
                .appendMinutes()
                .toFormatter();
        return period.toString(formatter);
    }
}
