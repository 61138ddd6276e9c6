/*
 * Covers the work done on broadcasts around the night. A smart alarm is handed to the sleep
 * recorder and rings on light sleep, and without a recording a light-sleep watch waits and is
 * dropped when the night ends. Cancel-snooze turns the night's use history into a sleep record.
 * Further tests cover the eighth-day questionnaire with its notification and launcher badge, and
 * the clearing of settings on master reset and on package update. Each test writes provider rows
 * and preferences, sends broadcasts, idles the main looper and then reads back through the content
 * resolver, the shadow notification and alarm managers and the started-service queue.
 */
package com.velnenor.sleeppartner.bases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velnenor.HostTestRunner;
import com.velnenor.home.resourceprovider.BadgeProviderContract;
import com.velnenor.sleeppartner.TargetActivity;
import com.velnenor.sleeprec.SleeprecService;
import com.velnenor.sleeprec.SleeprecServiceTest;
import com.velnenor.sleeprec.TestUtil;
import com.velnenor.sleeprec.provider.SleeprecContract.Motions;
import com.velnenor.sleeprec.provider.SleeprecContract.Records;
import com.velnenor.sleeprec.provider.SleeprecContract.UseHistories;
import com.velnenor.sleeprec.util.TimeUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(HostTestRunner.class)
public class BroadcastJobsTest {

    /**
     * Action of the cancel-snooze broadcast.
     */
    private static final String CANCEL_SNOOZE = "com.velnenor.sleeppartner.xperialabs.cancel_snooze";

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Row count of a query on the whole URI; the cursor is closed before the count is returned.
     */
    private int count(android.net.Uri uri) {
        Cursor c = mApp.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Inserts a use-history row of the given type, with its time stored as a UTC ISO-8601 string.
     */
    private void useHistory(int type, DateTime time) {
        ContentValues values = new ContentValues();
        values.put("time_stamp", TimeUtils.getUtcInIso8601(time.withZone(DateTimeZone.UTC)));
        values.put("type", type);
        mApp.getContentResolver().insert(UseHistories.CONTENT_URI, values);
    }

    private void sendAndIdle(Intent intent) {
        // Receivers run on the main looper, so the idle delivers the broadcast before the caller
        // checks anything.
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    /** A one-shot alarm in 45 minutes with a 30-minute smart window. */
    private Alarm addSmartAlarm() {
        // With 45 minutes left, the whole 30-minute window fits, so the alarm is scheduled 30
        // minutes early, 15 minutes from now.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("smart_alarm_window", "30").commit();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 45);
        Alarm alarm = AlarmsTest.newAlarm(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 0, true);
        Alarms.addAlarm(mApp, alarm);
        return alarm;
    }

    @Test
    public void smartAlarmRingsOnLightSleepInsideItsWindow() throws Exception {
        Alarm alarm = addSmartAlarm();
        long[] triggerAt = new long[1];
        Alarm scheduled = AlarmsTest.scheduledAlarm(mApp, triggerAt);
        assertEquals(30, scheduled.window);
        assertEquals(scheduled.time - 30 * 60000L, triggerAt[0]);

        // The recorder is given an accelerometer, created, started and run, then sent a first
        // quiet sample at 1_000_000_000 ns.
        SleeprecServiceTest.addAccelerometer(mApp);
        ServiceController<SleeprecService> recorder = Robolectric.buildService(SleeprecService.class).create();
        SleeprecService.start(mApp);
        SleeprecServiceTest.runService(recorder, mApp);
        SleeprecServiceTest.sendMotion(mApp, 1_000_000_000L, 3, 0.1f);

        // the window opens: the alarm is handed to the recording, nothing rings yet
        AlarmAlertTest.fireScheduledAlarm(mApp);
        assertNull(shadowOf(notifications()).getNotification(alarm.id));
        // Runs the recorder so that it takes up the alarm handed over to it.
        SleeprecServiceTest.runService(recorder, mApp);

        // restless minutes, that is light sleep, until it rings
        for (int minute = 0; minute < 10 && shadowOf(notifications()).getNotification(alarm.id) == null; minute++) {
            // One sample a minute from 200 s on, for example minute 2 at 320 s, with large
            // movement; the loop ends after 10 minutes or as soon as the notification shows.
            SleeprecServiceTest.sendMotion(mApp, (200 + 60 * minute) * 1_000_000_000L, 1, 3f);
            // Gives work off the main thread time to handle the sample before the looper is idled.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TestUtil.waitFor(() -> shadowOf(notifications()).getNotification(alarm.id) != null);
        // Ringing the one-shot alarm disables it.
        assertFalse(Alarms.getAlarm(mApp.getContentResolver(), alarm.id).enabled);
    }

    /** The light-sleep broadcast that AlarmManager holds, or null. */
    private Intent lightSleepWatch() {
        AlarmManager am = (AlarmManager) mApp.getSystemService(Application.ALARM_SERVICE);
        // Every scheduled alarm is scanned, since other broadcasts may be scheduled beside the
        // watch.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(am).getScheduledAlarms()) {
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            if ("com.velnenor.sleeprec.intent.action.ACTION_NOTIFY_WHEN_LIGHT_SLEEP".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void smartWindowWithoutARecordingWaitsInAnAlarmForThisAppThatEndingTheNightDrops() throws Exception {
        addSmartAlarm();
        ServiceController<SleeprecService> recorder = Robolectric.buildService(SleeprecService.class).create();
        // No recording was started, so opening the window schedules a light-sleep watch in
        // AlarmManager rather than handing the alarm over.
        AlarmAlertTest.fireScheduledAlarm(mApp);
        SleeprecServiceTest.runService(recorder, mApp);

        Intent watch = lightSleepWatch();
        assertNotNull(watch);
        // The watch intent is limited to this app's package.
        assertEquals(mApp.getPackageName(), watch.getPackage());
        // Ending the night cancels the watch.
        Alarms.disableCurrentAlarm(mApp);
        assertNull(lightSleepWatch());
    }

    @Test
    public void cancelSnoozeTurnsTheNightsUseHistoryIntoASleepRecord() {
        DateTime now = DateTime.now();
        // Three use-history rows over the past ten hours plus a pending snooze; the type values
        // are passed as stored.
        useHistory(1, now.minusHours(10));
        useHistory(3, now.minusHours(9));
        useHistory(1, now.minusHours(8));
        Alarms.saveSnoozeAlert(mApp, 1, now.plusMinutes(5).getMillis());

        // Cancel-snooze builds one record with target bed-in and wake-up times, deletes the used
        // history, clears the snooze and stops the recorder.
        sendAndIdle(new Intent(CANCEL_SNOOZE));
        TestUtil.waitFor(() -> count(Records.CONTENT_URI) == 1);
        Cursor c = mApp.getContentResolver().query(Records.CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        assertNotNull(c.getString(c.getColumnIndexOrThrow("target_bed_in_time")));
        assertNotNull(c.getString(c.getColumnIndexOrThrow("target_wake_up_time")));
        c.close();
        assertEquals(0, count(UseHistories.CONTENT_URI));
        assertFalse(Alarms.isSnoozed(mApp));
        Intent stop = shadowOf(mApp).getNextStartedService();
        // Skips other started services until the recorder's intent comes up.
        while (!SleeprecService.class.getName().equals(stop.getComponent().getClassName())) {
            stop = shadowOf(mApp).getNextStartedService();
        }
        assertEquals("com.velnenor.sleeprec.intent.action.STOP", stop.getAction());
    }

    /**
     * Badge count held for this app in the launcher badge provider, or -1 when there is no row;
     * the package name goes in as the selection argument.
     */
    private int launcherBadge() {
        Cursor c = mApp.getContentResolver().query(BadgeProviderContract.CONTENT_URI, null, null,
                new String[]{mApp.getPackageName()}, null);
        int badge = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return badge;
    }

    @Test
    public void questionnaireIsAskedForOnTheEighthDay() {
        // the sixth day: not yet
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - 6 * 24 * 3600 * 1000L;
        // The check runs on cancel-snooze; six days after install, no notification with id 3000
        // appears.
        sendAndIdle(new Intent(CANCEL_SNOOZE));
        assertNull(shadowOf(notifications()).getNotification(3000));

        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
        // At eight days the notification appears, and the badge is set to 1 asynchronously.
        sendAndIdle(new Intent(CANCEL_SNOOZE));
        assertNotNull(shadowOf(notifications()).getNotification(3000));
        TestUtil.waitFor(() -> launcherBadge() == 1);

        // Opening the target screen shows the questionnaire fragment, clears the badge and removes
        // the notification.
        TargetActivity activity = Robolectric.buildActivity(TargetActivity.class).setup().get();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("questionnaire"));
        TestUtil.waitFor(() -> launcherBadge() == 0);
        assertNull(shadowOf(notifications()).getNotification(3000));

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer opens a VIEW intent and marks the questionnaire as done.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // answered once, it is not asked for again
        assertFalse(com.velnenor.sleeppartner.Util.isQuestionnaireNeeded(mApp));
    }

    @Test
    public void masterResetClearsSettingsAndAnUpdateClearsTheServiceFlag() {
        // A stored preference that the master-reset broadcast must remove.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("snooze_duration", "5").commit();
        sendAndIdle(new Intent("com.sonyericsson.settings.MASTERRESET"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).contains("snooze_duration"));

        // Sets the service flag so that the package-replaced broadcast can be seen to clear it.
        com.velnenor.sleeprec.Settings.getInstance(mApp).setServiceEnabled(true);
        sendAndIdle(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertFalse(com.velnenor.sleeprec.Settings.getInstance(mApp).isServiceEnabled());
    }
}
