/*
 * Holds one graph interval as UTC strings with millisecond precision, plus a slot type, a data
 * value and a bed/wake target pair. One constructor stores the strings as given, and the other
 * converts DateTimes to UTC and formats them. The DateTime getters parse the strings back and
 * convert them to the requested zone.
 */
package com.velnenor.sleeppartner.presenter;

import com.velnenor.sleeppartner.LogUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

public class LogSlot {

    private String mStartTime;
    private String mEndTime;
    private int mType;
    private int mData;

    private DateTime[] mTarget;

    public LogSlot(final String startTime, final String endTime, final int type, final int data, final DateTime[] target) {
        LogUtils.d("LogSlot:" + startTime + "---" + endTime + ",type:" + type);
        mStartTime = startTime;
        mEndTime = endTime;
        mType = type;
        mData = data;
        setTarget(target);
    }

    //タイムゾーンをUTCに変換してからメンバに保持。メンバの値はミリ秒まで表現されている。
    public LogSlot(final DateTime localStartTime, final DateTime localEndTime, final int type, final int data, final DateTime[] target) {

        String startUTC = localStartTime.withZone(DateTimeZone.UTC).toString(ISODateTimeFormat.dateHourMinuteSecondMillis());
        String endUTC = localEndTime.withZone(DateTimeZone.UTC).toString(ISODateTimeFormat.dateHourMinuteSecondMillis());

        mStartTime = startUTC;
        mEndTime = endUTC;
        mType = type;
        mData = data;
        setTarget(target);
    }

    public String getStartTime() {
        return mStartTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public int getType() {
        return mType;
    }

    public int getData() {
        return mData;
    }

    //Milli秒まで含む詳細な時刻が得られる。
    public DateTime getStartDateTime(final DateTimeZone dateTimeZone) {
        // The format carries no offset, so the parser is pinned to UTC to read the stored text as
        // UTC before converting.
        DateTime dateTime = ISODateTimeFormat.dateHourMinuteSecondMillis().withZone(DateTimeZone.forID("UTC")).parseDateTime(mStartTime);
        return dateTime.withZone(dateTimeZone);
    }
    //Milli秒まで含む詳細な時刻が得られる
    public DateTime getEndDateTime(final DateTimeZone dateTimeZone) {
        DateTime dateTime = ISODateTimeFormat.dateHourMinuteSecondMillis().withZone(DateTimeZone.forID("UTC")).parseDateTime(mEndTime);
        return dateTime.withZone(dateTimeZone);
    }

    public void setTarget(DateTime[] dateTime) {
        if (mTarget == null) {
            mTarget = null;
        }
        // The pair is stored and returned as copies of the array, so callers can't replace entries
        // in the held pair; the DateTime elements themselves are immutable.
        mTarget = dateTime.clone();
    }

    public DateTime[] getTarget() {
        return mTarget == null?null:mTarget.clone();
    }

}
