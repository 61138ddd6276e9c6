/*
 * Checks how Alarms stores and schedules alarms. An enabled alarm is set in AlarmManager earlier
 * by its smart window, the repeat days pick the next matching day, and a one-shot alarm is
 * disabled after it rings. scheduledAlarm reads back the alarm the scheduler marshalled into the
 * pending broadcast, and newAlarm builds an unsaved alarm; the other alarm tests use both.
 */
package com.velnenor.sleeppartner.bases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.velnenor.sleeprec.TestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.velnenor.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(HostTestRunner.class)
public class AlarmsTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds an alarm that is not yet stored; days is the day bit mask, and 0 gives a one-shot
     * alarm.
     */
    static Alarm newAlarm(int hour, int minutes, int days, boolean enabled) {
        Alarm alarm = new Alarm();
        alarm.hour = hour;
        alarm.minutes = minutes;
        alarm.daysOfWeek = new Alarm.DaysOfWeek(days);
        alarm.enabled = enabled;
        return alarm;
    }

    /** The alarm marshalled into the broadcast that AlarmManager holds. */
    static Alarm scheduledAlarm(Application app, long[] triggerAt) {
        // peek leaves the alarm scheduled, unlike the get used in
        // AlarmAlertTest.fireScheduledAlarm.
        ShadowAlarmManager.ScheduledAlarm scheduled =
                shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).peekNextScheduledAlarm();
        if (scheduled == null) {
            return null;
        }
        Intent intent = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals("com.velnenor.sleeppartner.xperialabs.ALARM_ALERT", intent.getAction());
        assertEquals(app.getPackageName(), intent.getPackage());
        // The alarm travels as parcel bytes; they are unmarshalled into a fresh Parcel, which is
        // rewound to 0 before CREATOR reads it.
        byte[] raw = intent.getByteArrayExtra("intent.extra.alarm_raw");
        Parcel in = Parcel.obtain();
        in.unmarshall(raw, 0, raw.length);
        in.setDataPosition(0);
        Alarm alarm = Alarm.CREATOR.createFromParcel(in);
        in.recycle();
        // triggerAt is an out-parameter of one element, filled with the AlarmManager trigger time
        // when an array is passed.
        if (triggerAt != null) {
            triggerAt[0] = scheduled.triggerAtTime;
        }
        return alarm;
    }

    @Test
    public void enabledAlarmIsScheduledWithItsTimeAndSmartWindow() {
        Alarm alarm = newAlarm(7, 0, 0x7f, false);
        Alarms.addAlarm(mApp, alarm);
        assertTrue(alarm.id > 0);
        // A disabled alarm is not scheduled.
        assertNull(scheduledAlarm(mApp, null));

        // The smart window is stored as a string of minutes.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("smart_alarm_window", "30").commit();
        Alarms.enableAlarm(mApp, alarm.id, true);
        long[] triggerAt = new long[1];
        Alarm scheduled = scheduledAlarm(mApp, triggerAt);
        assertEquals(alarm.id, scheduled.id);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(scheduled.time);
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c.get(Calendar.MINUTE));
        assertTrue(scheduled.time > System.currentTimeMillis());
        // The alarm repeats daily, so the next 07:00 is at most 24 hours away.
        assertTrue(scheduled.time - System.currentTimeMillis() <= 24 * 3600 * 1000L);
        // The window is capped at the minutes left; for example, with 20 minutes to 07:00 it is 20
        // rather than 30.
        assertEquals(Math.min(30, (scheduled.time - System.currentTimeMillis()) / 60000), scheduled.window);
        // The trigger is the alarm time minus the window, so 07:00 with a 30-minute window is set
        // for 06:30.
        assertEquals(scheduled.time - scheduled.window * 60000L, triggerAt[0]);
    }

    @Test
    public void repeatingAlarmSkipsOtherDaysAndOneShotIsDisabledAfterItRings() {
        // Mondays only (bit 0), from a Tuesday noon: the next is six days later
        Calendar tuesday = Calendar.getInstance();
        tuesday.set(2026, Calendar.DECEMBER, 15, 12, 0, 0);
        Alarm monday = newAlarm(7, 30, 1, true);
        // calculateAlarm counts forward from the given instant to the next day whose bit is set.
        long next = Alarms.calculateAlarm(monday, tuesday.getTimeInMillis());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(next);
        assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
        assertEquals(21, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(7, c.get(Calendar.HOUR_OF_DAY));

        Alarm once = newAlarm(6, 0, 0, true);
        Alarms.addAlarm(mApp, once);
        assertNotNull(scheduledAlarm(mApp, null));
        // Sets the alarm's time as the ringing path would, before disableAlarmIfNotRepeat is
        // called.
        once.time = Alarms.calculateNextAlert(mApp, 0).time;
        Alarms.disableAlarmIfNotRepeat(mApp, once);
        assertFalse(Alarms.getAlarm(mApp.getContentResolver(), once.id).enabled);
        // With this alarm off and no other alarm enabled, calculateNextAlert returns null.
        assertNull(Alarms.calculateNextAlert(mApp, 0));
    }
}
