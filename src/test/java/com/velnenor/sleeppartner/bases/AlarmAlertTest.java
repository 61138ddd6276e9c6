/*
 * Follows a one-shot alarm from the AlarmManager firing through its notification, sound service
 * and alert screen, then through snooze and dismissal. ring() is the shared path. It fires the
 * scheduled broadcast, finds the sound service among the other started services and checks that
 * its player is playing. It then builds the alert activity from the notification's full-screen
 * intent. setUp gives the media player shadow a clip at the default alarm URI so the service can
 * prepare and play it.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import com.velnenor.HostTestRunner;
import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.presenter.view.slider.SlidingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(HostTestRunner.class)
public class AlarmAlertTest {

    private Application mApp;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE);
        // Registers a 1000 ms clip at the default alarm sound URI so the shadow player has media
        // to prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Fires the alarm the host's AlarmManager holds, as the host does at its time. */
    static void fireScheduledAlarm(Application app) throws Exception {
        // getNextScheduledAlarm removes the alarm it returns, so each call consumes one; its
        // PendingIntent is sent and the looper idled so the receivers run.
        AlarmManager am = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(am).getNextScheduledAlarm();
        scheduled.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm rings: notification, sound service and alert screen. */
    private AlarmAlert ring(Alarm alarm) throws Exception {
        fireScheduledAlarm(mApp);
        // The notification is posted under the alarm's id.
        Notification notification = shadowOf(mNotifications).getNotification(alarm.id);
        assertNotNull(notification);
        Intent sound = shadowOf(mApp).getNextStartedService();
        // Other services may be started first, so started intents are skipped until the alert
        // action comes up.
        while (!Alarms.ALARM_ALERT_ACTION.equals(sound.getAction())) {
            sound = shadowOf(mApp).getNextStartedService();
        }
        ServiceController<AlarmSoundService> service =
                Robolectric.buildService(AlarmSoundService.class, sound).create().startCommand(0, 1);
        assertTrue(service.get().mMediaPlayer.isPlaying());

        // The notification's full-screen intent carries the intent for the alert activity.
        Intent alert = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmAlert.class.getName(), alert.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmAlert.class, alert).setup().get();
    }

    @Test
    public void firedAlarmRingsAndSnoozeRingsAgainLater() throws Exception {
        // A day mask of 0 makes a one-shot alarm.
        Alarm alarm = AlarmsTest.newAlarm(6, 30, 0, true);
        Alarms.addAlarm(mApp, alarm);
        AlarmAlert alert = ring(alarm);
        // a one-shot alarm is off once it has rung
        assertFalse(Alarms.getAlarm(mApp.getContentResolver(), alarm.id).enabled);

        // Read before the click, so the expected snooze time is measured from no later than the
        // service's own clock reading.
        long before = System.currentTimeMillis();
        alert.findViewById(R.id.snooze).performClick();
        assertTrue(alert.isFinishing());
        assertEquals(AlarmSoundService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertTrue(Alarms.isSnoozed(mApp));
        long[] triggerAt = new long[1];
        Alarm snoozed = AlarmsTest.scheduledAlarm(mApp, triggerAt);
        assertEquals(alarm.id, snoozed.id);
        // The snooze is due within 5 seconds of ten minutes after the click, that is before plus
        // 600000 ms.
        assertTrue(Math.abs(triggerAt[0] - before - 10 * 60000L) < 5000);
        // the snooze notification takes the alarm's place, cancels the snooze when tapped and goes
        Notification snooze = shadowOf(mNotifications).getNotification(alarm.id);
        assertEquals(Alarms.CANCEL_SNOOZE_ACTION,
                shadowOf(snooze.contentIntent).getSavedIntent().getAction());
        assertEquals(Notification.FLAG_AUTO_CANCEL, snooze.flags & Notification.FLAG_AUTO_CANCEL);

        // the snooze rings the same alarm; sliding the bar to the end dismisses it
        alert = ring(alarm);
        assertFalse(Alarms.isSnoozed(mApp));
        SlidingBar bar = (SlidingBar) alert.findViewById(R.id.sliding_bar);
        // The drag starts at mid height, half the bar's height in from its left edge.
        int y = bar.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getHeight() / 2f, y, 0));
        // The bar must be laid out wider than twice its height or the drag has no room; the
        // message gives the actual size.
        assertTrue(bar.getWidth() + "x" + bar.getHeight(), bar.getWidth() > 2 * bar.getHeight());
        // Moves in steps of an eighth of the height until past the right end; for example a bar 80
        // px tall moves 10 px a step, starting from x 40.
        for (float x = bar.getHeight() / 2f; x <= bar.getWidth(); x += bar.getHeight() / 8f) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + (long) x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        assertTrue(alert.isFinishing());
        // Dismissal removes the notification and stops the sound service.
        assertNull(shadowOf(mNotifications).getNotification(alarm.id));
        assertEquals(AlarmSoundService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    }
}
