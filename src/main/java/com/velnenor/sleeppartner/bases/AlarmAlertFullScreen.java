/*
 * Reads the alarm parcelled into the launching intent, shows its label and ring time over the
 * keyguard, and wires the snooze button and the sliding bar to two exits that both end in
 * finishAlert. Snooze stores a snooze time through Alarms, which reschedules the next alert. It
 * then posts an ongoing notification whose tap broadcasts the cancel-snooze action. Dismiss
 * records the action and clears the alarm's notification. Both exits stop AlarmSoundService and
 * release the CPU wake lock before finishing.
 */
package com.velnenor.sleeppartner.bases;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.WakeappApplication;
import com.velnenor.sleeppartner.WakeappGAHelper;
import com.velnenor.sleeppartner.presenter.view.slider.SlidingBar;
import com.velnenor.sleeprec.SleeprecService;
import com.velnenor.sleeprec.sensor.UseHistorySaver;

import java.util.Calendar;

/**
 * The ringing alarm over the lock screen: its label and time, a snooze button and the
 * slide-to-dismiss bar. Snooze and dismiss both silence it and take down its notification.
 */
public class AlarmAlertFullScreen extends Activity {

    /**
     * This field is protected so that AlarmAlert, which only subclasses this screen, shares it.
     * Its id keys the notification and the snooze, and its label and time fill the screen.
     */
    protected Alarm mAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlarm = getIntent().getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
        // These flags show the window over the lock screen, dismiss the keyguard, and turn the
        // screen on and keep it on, so the alert is seen on a sleeping device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.alarm_alert);

        ((TextView) findViewById(R.id.alert_label)).setText(mAlarm.getLabelOrDefault(this));
        Calendar c = Calendar.getInstance();
        // time is the alarm's set time, not its trigger time. An alarm set for 7:00 with a
        // 20-minute smart window may ring at 6:40 but still shows 7:00.
        c.setTimeInMillis(mAlarm.time);
        ((TextView) findViewById(R.id.alert_time)).setText(Alarms.formatTime(this, c));
        findViewById(R.id.snooze).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snooze();
            }
        });
        ((SlidingBar) findViewById(R.id.sliding_bar)).setOnTriggerListenerButton(
                new SlidingBar.OnTriggerListener() {
                    @Override
                    public void onTrigger() {
                        dismiss();
                    }
                });
    }

    /** Rings again after the snooze duration; the snooze notification's tap cancels it. */
    private void snooze() {
        // A snooze tap and a slide can both arrive before finish() takes effect. This guard keeps
        // the second one from saving a snooze or logging a second action.
        if (isFinishing()) {
            return;
        }
        // The preference is stored as a string, so it is parsed here. Without the preference the
        // snooze is 10 minutes.
        int minutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("snooze_duration", "10"));
        // 10 minutes gives 600000 ms. The L suffix keeps the product in long arithmetic.
        long snoozeTime = System.currentTimeMillis() + minutes * 60000L;
        // saveSnoozeAlert also calls setNextAlert, which sets the snooze in AlarmManager when it
        // comes before the next alarm's trigger time.
        Alarms.saveSnoozeAlert(this, mAlarm.id, snoozeTime);

        Intent cancelSnooze = new Intent(Alarms.CANCEL_SNOOZE_ACTION);
        // Limiting the broadcast to this package means only this app's receivers get the
        // cancel-snooze tap.
        cancelSnooze.setPackage(getPackageName());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(snoozeTime);
        String label = mAlarm.getLabelOrDefault(this);
        // The alarm id is the request code, so each alarm has its own cancel-snooze pending
        // intent.
        Notification n = new Notification.Builder(this)
                .setSmallIcon(R.drawable.white_icon_01)
                .setContentTitle(label)
                .setContentText(getString(R.string.alarm_notify_snooze_text, Alarms.formatTime(this, c)))
                .setContentIntent(PendingIntent.getBroadcast(this, mAlarm.id, cancelSnooze, 0))
                .setOngoing(true)
                .setAutoCancel(true)
                .build();
        // Any notification already posted under this alarm's id is replaced by the snooze
        // notification.
        getNotificationManager().cancel(mAlarm.id);
        getNotificationManager().notify(mAlarm.id, n);
        Toast.makeText(this, getString(R.string.alarm_alert_snooze_set, minutes), Toast.LENGTH_LONG).show();

        WakeappGAHelper.onSnooze((WakeappApplication) getApplication());
        UseHistorySaver.saveAction(this, UseHistorySaver.AppUse.ACTION_SNOOZE_ALRAM);
        SleeprecService.logSnooze(this);
        // false keeps the snooze notification that was just posted.
        finishAlert(false);
    }

    private void dismiss() {
        if (isFinishing()) {
            return;
        }
        WakeappGAHelper.onDismiss((WakeappApplication) getApplication());
        UseHistorySaver.saveAction(this, UseHistorySaver.AppUse.ACTION_DISMISS_ALRAM);
        // true removes the alarm's notification, since nothing is pending after a dismiss.
        finishAlert(true);
    }

    private void finishAlert(boolean cancelNotification) {
        if (cancelNotification) {
            getNotificationManager().cancel(mAlarm.id);
        }
        // Stopping the service runs its onDestroy, which ends both the sound and the vibration.
        stopService(new Intent(this, AlarmSoundService.class));
        // The wake lock is released only here, after the sound has been stopped. If no lock is
        // held, this does nothing.
        AlarmAlertWakeLock.releaseCpuLock();
        finish();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
