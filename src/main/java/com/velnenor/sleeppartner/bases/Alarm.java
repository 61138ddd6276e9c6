package com.velnenor.sleeppartner.bases;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.Settings;

import com.velnenor.sleeppartner.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One alarm: a row of the alarm provider, and the parcel that travels with its broadcasts. time is
 * the next time it rings and window its smart-alarm window in minutes (0: none); neither is
 * stored, both are worked out when the alarm is scheduled.
 */
public final class Alarm implements Parcelable {

    public static class Columns implements BaseColumns {

        public static final Uri CONTENT_URI =
                Uri.parse("content://com.velnenor.sleeppartner.xperialabs.alarm/alarm");

        public static final String HOUR = "hour";
        public static final String MINUTES = "minutes";
        /** Days of week as a bit mask, bit 0 Monday to bit 6 Sunday. */
        public static final String DAYS_OF_WEEK = "daysofweek";
        /** The time of an occurrence that is skipped, in ms; 0 when none. */
        public static final String SKIPPED_TIME = "skippedtime";
        public static final String ENABLED = "enabled";
        public static final String VIBRATE = "vibrate";
        public static final String MESSAGE = "message";
        public static final String ALERT = "alert";

        public static final String DEFAULT_SORT_ORDER = HOUR + ", " + MINUTES + " ASC";

        private static final String[] ALARM_QUERY_COLUMNS = {
                _ID, HOUR, MINUTES, DAYS_OF_WEEK, SKIPPED_TIME, ENABLED, VIBRATE, MESSAGE, ALERT};

        static final int ID_INDEX = 0;
        static final int HOUR_INDEX = 1;
        static final int MINUTES_INDEX = 2;
        static final int DAYS_OF_WEEK_INDEX = 3;
        static final int SKIPPED_TIME_INDEX = 4;
        static final int ENABLED_INDEX = 5;
        static final int VIBRATE_INDEX = 6;
        static final int MESSAGE_INDEX = 7;
        static final int ALERT_INDEX = 8;

        public static String[] getAlarmQueryColumns() {
            return ALARM_QUERY_COLUMNS.clone();
        }
    }

    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek;
    public long skippedTime;
    public long time;
    public int window;
    public boolean vibrate;
    public String label;
    public Uri alert;

    public Alarm() {
        id = -1;
        Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minutes = c.get(Calendar.MINUTE);
        daysOfWeek = new DaysOfWeek(0);
        vibrate = true;
        label = "";
        alert = Settings.System.DEFAULT_ALARM_ALERT_URI;
    }

    /** Reads the row the cursor stands on; its columns are getAlarmQueryColumns(). */
    public Alarm(Cursor c) {
        id = c.getInt(Columns.ID_INDEX);
        enabled = c.getInt(Columns.ENABLED_INDEX) == 1;
        hour = c.getInt(Columns.HOUR_INDEX);
        minutes = c.getInt(Columns.MINUTES_INDEX);
        daysOfWeek = new DaysOfWeek(c.getInt(Columns.DAYS_OF_WEEK_INDEX));
        skippedTime = c.getLong(Columns.SKIPPED_TIME_INDEX);
        vibrate = c.getInt(Columns.VIBRATE_INDEX) == 1;
        label = c.getString(Columns.MESSAGE_INDEX);
        String alertString = c.getString(Columns.ALERT_INDEX);
        alert = alertString != null && alertString.length() > 0
                ? Uri.parse(alertString) : Settings.System.DEFAULT_ALARM_ALERT_URI;
    }

    Alarm(Parcel p) {
        id = p.readInt();
        enabled = p.readInt() == 1;
        hour = p.readInt();
        minutes = p.readInt();
        daysOfWeek = new DaysOfWeek(p.readInt());
        skippedTime = p.readLong();
        time = p.readLong();
        window = p.readInt();
        vibrate = p.readInt() == 1;
        label = p.readString();
        String alertString = p.readString();
        alert = alertString != null ? Uri.parse(alertString) : null;
    }

    public String getLabelOrDefault(Context context) {
        if (label == null || label.length() == 0) {
            return context.getString(R.string.default_label);
        }
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minutes);
        p.writeInt(daysOfWeek.getCoded());
        p.writeLong(skippedTime);
        p.writeLong(time);
        p.writeInt(window);
        p.writeInt(vibrate ? 1 : 0);
        p.writeString(label);
        p.writeString(alert != null ? alert.toString() : null);
    }

    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel p) {
            return new Alarm(p);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /**
     * The days an alarm repeats on, as a bit mask: bit 0 is Monday, bit 6 Sunday. No day set
     * means it rings once.
     */
    public static final class DaysOfWeek {

        private static final int[] DAY_MAP = {
                Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

        private int mDays;

        public DaysOfWeek(int days) {
            mDays = days;
        }

        /** The repeat days as text ("" for none unless showNever). */
        public String toString(Context context, boolean showNever) {
            if (mDays == 0) {
                return showNever ? context.getString(R.string.never) : "";
            }
            if (mDays == 0x7f) {
                return context.getString(R.string.every_day);
            }
            String[] names = new DateFormatSymbols().getShortWeekdays();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                if (isSet(i)) {
                    if (text.length() > 0) {
                        text.append(context.getString(R.string.day_concat));
                    }
                    text.append(names[DAY_MAP[i]]);
                }
            }
            return text.toString();
        }

        public boolean isSet(int day) {
            return (mDays & (1 << day)) != 0;
        }

        public void set(int day, boolean set) {
            if (set) {
                mDays |= (1 << day);
            } else {
                mDays &= ~(1 << day);
            }
        }

        public int getCoded() {
            return mDays;
        }

        public boolean isRepeatSet() {
            return mDays != 0;
        }

        /**
         * Days from the day of c to the next day this repeats on, 0 for c's own day; -1 when it
         * does not repeat.
         */
        public int getNextAlarm(Calendar c) {
            if (mDays == 0) {
                return -1;
            }
            // Calendar counts Sunday as 1; bit 0 is Monday.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            for (int dayCount = 0; dayCount < 7; dayCount++) {
                if (isSet((today + dayCount) % 7)) {
                    return dayCount;
                }
            }
            return -1;
        }
    }
}
