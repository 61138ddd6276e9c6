package com.velnenor.sleeppartner.bases;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * The alarms: their rows in the alarm provider, the next one set in AlarmManager, and the snooze.
 */
public class Alarms {

    static final String ALARM_ALERT_ACTION = "com.velnenor.sleeppartner.xperialabs.ALARM_ALERT";

    static final String CANCEL_SNOOZE_ACTION = "com.velnenor.sleeppartner.xperialabs.cancel_snooze";

    static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";

    static final String ALARM_RAW_DATA = "intent.extra.alarm_raw";

    private static final String LIGHT_SLEEP_ACTION =
            "com.velnenor.sleeprec.intent.action.ACTION_NOTIFY_WHEN_LIGHT_SLEEP";

    private static final String PREFERENCES = "AlarmClock";
    private static final String PREF_SNOOZE_ID = "snooze_id";
    private static final String PREF_SNOOZE_TIME = "snooze_time";

    private static final String KEY_SMART_ALARM_WINDOW = "smart_alarm_window";

    /** An alarm closer than this is the current one, the one ending the coming night. */
    private static final long CURRENT_ALARM_HORIZON = 12 * 60 * 60 * 1000L;

    /** Stores a new alarm, sets its id and schedules the next alert. */
    public static void addAlarm(Context context, Alarm alarm) {
        ContentValues values = createContentValues(alarm);
        alarm.id = (int) ContentUris.parseId(
                context.getContentResolver().insert(Alarm.Columns.CONTENT_URI, values));
        setNextAlert(context, 0);
    }

    /** Stores the alarm's settings; an occurrence skipped before no longer is. */
    public static void setAlarm(Context context, Alarm alarm) {
        alarm.skippedTime = 0;
        update(context, alarm.id, createContentValues(alarm));
        setNextAlert(context, 0);
    }

    public static void deleteAlarm(Context context, int alarmId) {
        if (alarmId == -1) {
            return;
        }
        disableSnoozeAlert(context, alarmId);
        context.getContentResolver().delete(
                ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarmId), null, null);
        setNextAlert(context, 0);
    }

    public static void enableAlarm(Context context, int alarmId, boolean enabled) {
        ContentValues values = new ContentValues(2);
        values.put(Alarm.Columns.ENABLED, enabled ? 1 : 0);
        values.put(Alarm.Columns.SKIPPED_TIME, 0);
        update(context, alarmId, values);
        if (!enabled) {
            disableSnoozeAlert(context, alarmId);
        }
        setNextAlert(context, 0);
    }

    public static Alarm getAlarm(ContentResolver resolver, int alarmId) {
        Cursor cursor = resolver.query(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarmId),
                Alarm.Columns.getAlarmQueryColumns(), null, null, null);
        Alarm alarm = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                alarm = new Alarm(cursor);
            }
            cursor.close();
        }
        return alarm;
    }

    /**
     * After an alarm rang: one that does not repeat is disabled, one that repeats skips the
     * occurrence that rang; then the next alert is set.
     */
    public static void disableAlarmIfNotRepeat(Context context, Alarm alarm) {
        if (!alarm.daysOfWeek.isRepeatSet()) {
            enableAlarm(context, alarm.id, false);
        } else {
            skip(context, alarm.id, alarm.time);
        }
    }

    /**
     * The user has ended the night before the alarm: the alarm due in the coming hours, with a
     * light-sleep watch set for it, is dropped (a one-shot alarm is disabled, a repeating one
     * skips that occurrence).
     */
    public static void disableCurrentAlarm(Context context) {
        Alarm alarm = calculateNextAlert(context, 0);
        if (alarm == null || alarm.time > System.currentTimeMillis() + CURRENT_ALARM_HORIZON) {
            return;
        }
        PendingIntent watch = PendingIntent.getBroadcast(context, 0,
                new Intent(LIGHT_SLEEP_ACTION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_NO_CREATE);
        if (watch != null) {
            getAlarmManager(context).cancel(watch);
            watch.cancel();
        }
        disableAlarmIfNotRepeat(context, alarm);
    }

    private static void skip(Context context, int alarmId, long time) {
        ContentValues values = new ContentValues(1);
        values.put(Alarm.Columns.SKIPPED_TIME, time);
        update(context, alarmId, values);
        setNextAlert(context, 0);
    }

    /**
     * The enabled alarm that rings next after the given time (and now), with its time and its
     * smart-alarm window, cut so that the window does not start in the past; null when none.
     */
    public static Alarm calculateNextAlert(Context context, long after) {
        long now = System.currentTimeMillis();
        Alarm next = null;
        Cursor cursor = context.getContentResolver().query(Alarm.Columns.CONTENT_URI,
                Alarm.Columns.getAlarmQueryColumns(), Alarm.Columns.ENABLED + "=1", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Alarm alarm = new Alarm(cursor);
                alarm.time = calculateAlarm(alarm, Math.max(Math.max(now, after), alarm.skippedTime));
                if (next == null || alarm.time < next.time) {
                    next = alarm;
                }
            }
            cursor.close();
        }
        if (next != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int window = Integer.parseInt(prefs.getString(KEY_SMART_ALARM_WINDOW, "0"));
            next.window = (int) Math.min(window, (next.time - now) / 60000);
        }
        return next;
    }

    /** The first time after the given one at the alarm's hour and minute, on one of its days. */
    static long calculateAlarm(Alarm alarm, long after) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(after);
        c.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c.set(Calendar.MINUTE, alarm.minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= after) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        int addDays = alarm.daysOfWeek.getNextAlarm(c);
        if (addDays > 0) {
            c.add(Calendar.DAY_OF_YEAR, addDays);
        }
        return c.getTimeInMillis();
    }

    /**
     * Sets the next alert, the snooze or the next alarm, in AlarmManager: a broadcast with the
     * marshalled alarm, at its time less its smart-alarm window.
     */
    public static void setNextAlert(Context context, long after) {
        Alarm alarm = calculateNextAlert(context, after);
        if (isSnoozed(context)) {
            long snoozeTime = getSnoozeTime(context);
            Alarm snoozed = getAlarm(context.getContentResolver(), getSnoozeId(context));
            if (snoozed == null) {
                clearSnooze(context);
            } else if (alarm == null || snoozeTime < alarm.time - alarm.window * 60000L) {
                snoozed.time = snoozeTime;
                alarm = snoozed;
            }
        }
        AlarmManager am = getAlarmManager(context);
        Intent intent = new Intent(ALARM_ALERT_ACTION);
        intent.setPackage(context.getPackageName());
        if (alarm == null) {
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_NO_CREATE);
            if (sender != null) {
                am.cancel(sender);
            }
            return;
        }
        Parcel out = Parcel.obtain();
        alarm.writeToParcel(out, 0);
        intent.putExtra(ALARM_RAW_DATA, out.marshall());
        out.recycle();
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        long triggerAt = alarm.time - alarm.window * 60000L;
        Log.v("** setAlert id " + alarm.id + " atTime " + Log.formatTime(triggerAt));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, sender);
        }
    }

    /** Saves the snooze of an alarm until the given time; -1 clears it. */
    public static void saveSnoozeAlert(Context context, int id, long time) {
        if (id == -1) {
            clearSnooze(context);
        } else {
            getSnoozePrefs(context).edit()
                    .putInt(PREF_SNOOZE_ID, id)
                    .putLong(PREF_SNOOZE_TIME, time)
                    .apply();
        }
        setNextAlert(context, 0);
    }

    /** Clears the snooze if it belongs to this alarm. */
    public static void disableSnoozeAlert(Context context, int id) {
        if (getSnoozeId(context) == id) {
            clearSnooze(context);
        }
    }

    private static void clearSnooze(Context context) {
        getSnoozePrefs(context).edit().remove(PREF_SNOOZE_ID).remove(PREF_SNOOZE_TIME).apply();
    }

    public static boolean isSnoozed(Context context) {
        return getSnoozeId(context) != -1 && getSnoozeTime(context) > 0;
    }

    public static long getSnoozeTime(Context context) {
        return getSnoozePrefs(context).getLong(PREF_SNOOZE_TIME, 0);
    }

    public static int getSnoozeId(Context context) {
        return getSnoozePrefs(context).getInt(PREF_SNOOZE_ID, -1);
    }

    public static String formatTime(Context context, Calendar c) {
        String format = DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm aa";
        return DateFormat.format(format, c).toString();
    }

    private static void update(Context context, int alarmId, ContentValues values) {
        context.getContentResolver().update(
                ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarmId), values, null, null);
    }

    private static ContentValues createContentValues(Alarm alarm) {
        ContentValues values = new ContentValues(8);
        values.put(Alarm.Columns.ENABLED, alarm.enabled ? 1 : 0);
        values.put(Alarm.Columns.HOUR, alarm.hour);
        values.put(Alarm.Columns.MINUTES, alarm.minutes);
        values.put(Alarm.Columns.DAYS_OF_WEEK, alarm.daysOfWeek.getCoded());
        values.put(Alarm.Columns.SKIPPED_TIME, alarm.skippedTime);
        values.put(Alarm.Columns.VIBRATE, alarm.vibrate ? 1 : 0);
        values.put(Alarm.Columns.MESSAGE, alarm.label);
        values.put(Alarm.Columns.ALERT, alarm.alert == null ? "" : alarm.alert.toString());
        return values;
    }

    private static SharedPreferences getSnoozePrefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
