package com.velnenor.sleeprec.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Static helpers around AlarmManager. Every method is synchronized on the class, so scheduling and
 * cancelling from different threads never interleave.
 */
public class AlarmScheduler {

    /**
     * Schedule alarm by using setExact.
     * @param context the context
     * @param type the type of alarm
     * @param triggerAtMillis the time that alarm will be behaved
     * @param pendingIntent the pending intent
     */
    public static synchronized void scheduleAlarmExactly(
            Context context, int type, long triggerAtMillis, PendingIntent pendingIntent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setExact(type, triggerAtMillis, pendingIntent);
    }

    /**
     * Schedule inexact and repeating alarm.
     * @param context the context
     * @param type the type of alarm
     * @param triggerAtMillis the time that alarm will be behaved
     * @param intervalInMillis the repeating interval
     * @param pendingIntent the pending intent
     */
    public static synchronized void scheduleInexactRepeatingAlarm(Context context, int type,
            long triggerAtMillis, long intervalInMillis, PendingIntent pendingIntent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The system may shift the first trigger and each repeat to batch alarms, so use
        // scheduleAlarmExactly when the exact time matters.
        am.setInexactRepeating(type, triggerAtMillis, intervalInMillis, pendingIntent);
    }

    /**
     * Cancel alarm by using PendingIntent
     * @param context the context
     * @param pendingIntent the pending intent
     */
    public static synchronized void unregisterAlarm(
            Context context, PendingIntent pendingIntent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent itself is cancelled too, so it cannot be reused to schedule again and
        // callers must create a new one.
        am.cancel(pendingIntent);
        if (pendingIntent != null)  {
            pendingIntent.cancel();
        }
    }
}
