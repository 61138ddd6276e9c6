/*
 * Shows a full-screen bedtime screen with the upcoming wake time and a cancel button. Each time
 * the activity resumes, setUpView picks the text from the alarm state: the snooze time if snoozed,
 * otherwise the next alarm. The next alarm is shown as a time range when a smart-alarm window is
 * set in the default shared preferences. generateAlarmText formats the text and setAlarmText shows
 * or hides it. The cancel button clears any snooze notification, stops the recording service,
 * disables the current alarm and returns to MainActivity.
 */
package com.velnenor.sleeppartner.presenter;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.sleeppartner.MainActivity;
import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.bases.Alarm;
import com.velnenor.sleeppartner.bases.Alarms;
import com.velnenor.sleeprec.SleeprecService;
import com.velnenor.sleeprec.util.DebugLog;

import org.joda.time.DateTime;

public class GoodNightActivity extends Activity {

    /**
     * NEW_TASK lets a non-Activity context start this screen, and CLEAR_TASK empties the target
     * task first, so this screen becomes the only activity in it.
     */
    public static Intent launchIntent(Context context) {
        Intent i = new Intent(context, GoodNightActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        DebugLog.d("");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_good_night);

        Window w = getWindow();
        // Hides the status and navigation bars. The sticky immersive flag lets a swipe reveal them
        // briefly before they hide again, and the layout flags keep the content from resizing when
        // they do.
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onResume() {
        DebugLog.d("");
        super.onResume();
        // Rebuilt on every resume so the text reflects any snooze or alarm change made while the
        // screen was away; the click listener is simply replaced each time.
        setUpView();
    }

    private void setUpView() {
        Context ctx = getApplicationContext();

        String alarmText = null;
        if (Alarms.isSnoozed(ctx)) {
            DebugLog.d("snoozing");
            long time = Alarms.getSnoozeTime(ctx);
            // Passing -1 as the second argument makes generateAlarmText print a single time.
            alarmText = generateAlarmText(time, -1);
        } else {
            Alarm alarm = Alarms.calculateNextAlert(getApplicationContext(), 0);
            if (alarm != null) {
                String defaultWindowInMin = "0";
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext());
                String strWindowInMin = pref.getString("smart_alarm_window", defaultWindowInMin);
                // The preference holds minutes as a string, so a value that isn't an integer
                // throws NumberFormatException here; the default of 0 means a plain alarm.
                int windowInMin = Integer.parseInt(strWindowInMin);

                if (windowInMin == 0) {
                    DebugLog.d("normal alarm");
                    //show alarm time only
                    alarmText = generateAlarmText(alarm.time, -1);

                } else {
                    DebugLog.d("smart alarm");
                    //show smart alarm time
                    DateTime alarmTime = new DateTime(alarm.time);
                    // For example, an alarm at 07:00 with a 30-minute window gives the text "06:30
                    // - 07:00".
                    DateTime smartAlarmStartTime = alarmTime.minusMinutes(windowInMin);

                    alarmText = generateAlarmText(
                            smartAlarmStartTime.getMillis(), alarmTime.getMillis());
                }
            } else {
                DebugLog.d("no alarm");
            }
        }
        // The text stays null when no alarm is found, which hides both the text and the bell.
        setAlarmText(alarmText);

        ImageButton cancel = (ImageButton) findViewById(R.id.goodnight_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Context ctx = getApplicationContext();
                if (Alarms.isSnoozed(ctx)) {
                    int id = Alarms.getSnoozeId(ctx);

                    NotificationManager manager = (NotificationManager) getSystemService(
                            NOTIFICATION_SERVICE);
                    // A snooze shows a notification under the snooze id, so that notification is
                    // removed and the cancel-snooze action is broadcast before the alarm itself is
                    // disabled.
                    manager.cancel(id);

                    Intent snoozeCancel = new Intent("com.velnenor.sleeppartner.xperialabs.cancel_snooze");
                    sendBroadcast(snoozeCancel);
                }

                SleeprecService.stop(getApplicationContext());
                Alarms.disableCurrentAlarm(getApplicationContext());
                Intent intent = MainActivity.launchIntent(GoodNightActivity.this, 1);
                // setFlags replaces whatever flags launchIntent set, leaving only CLEAR_TOP, so an
                // existing MainActivity is brought forward and the activities above it are
                // removed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    private void setAlarmText(final String alarmText) {
        TextView alarmTextView = (TextView) findViewById(R.id.goodnight_alarm_text);
        ImageView alarmBell = (ImageView) findViewById(R.id.goodnight_alarm_bell);
        // INVISIBLE rather than GONE keeps the layout space, so other views don't shift when there
        // is no alarm.
        if (TextUtils.isEmpty(alarmText)) {
            alarmBell.setVisibility(View.INVISIBLE);
            alarmTextView.setVisibility(View.INVISIBLE);
        } else {
            alarmTextView.setText(alarmText);
            alarmTextView.setVisibility(View.VISIBLE);
            alarmBell.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats hour and minute in the default time zone. A second time of zero or less gives
     * single-time output, but a first time of zero or less throws.
     */
    private String generateAlarmText(final long alarmTime1, final long alarmTime2) {
        if (alarmTime1 <= 0) {
            throw new IllegalArgumentException("at least specify 1st arg");
        }

        DateTime dateTime1 = new DateTime(alarmTime1);
        DateTime dateTime2 = null;
        if (alarmTime2 > 0) {
            dateTime2 = new DateTime(alarmTime2);
        }

        String alarmText;
        if (dateTime2 == null) {
            //show alarm time only
            alarmText = String.format("%02d:%02d",
                    dateTime1.getHourOfDay(), dateTime1.getMinuteOfHour());
        } else {
            alarmText = String.format("%02d:%02d - %02d:%02d",
                    dateTime1.getHourOfDay(), dateTime1.getMinuteOfHour(),
                    dateTime2.getHourOfDay(), dateTime2.getMinuteOfHour());
        }
        return alarmText;
    }

}
