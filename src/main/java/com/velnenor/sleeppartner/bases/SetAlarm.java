/*
 * Loads the alarm named by the launching intent, or starts from a new Alarm, and fills the time
 * picker, seven weekday checkboxes, vibrate box and label from it. On Save it writes every control
 * back, turns the alarm on, adds or updates it through Alarms, shows the time left and closes.
 * popAlarmSetToast is static and takes plain values, so it needs no instance of this screen.
 */
package com.velnenor.sleeppartner.bases;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velnenor.sleeppartner.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Edits the alarm given by the extra "alarm_id", or a new one without it: its time, repeat days,
 * vibration and label. Saving turns it on.
 */
public class SetAlarm extends Activity {

    /**
     * The checkbox at index i stands for bit i of Alarm.DaysOfWeek; its text comes from DAYS[i].
     */
    private static final int[] DAY_IDS = {
            R.id.day_0, R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6};

    /** Monday first, as in Alarm.DaysOfWeek. */
    private static final int[] DAYS = {
            Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    private Alarm mAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_alarm);

        // -1 marks an absent extra; that case, and an id for which getAlarm returns null, both
        // lead to editing a new Alarm.
        int id = getIntent().getIntExtra("alarm_id", -1);
        mAlarm = id == -1 ? null : Alarms.getAlarm(getContentResolver(), id);
        if (mAlarm == null) {
            mAlarm = new Alarm();
        }

        final TimePicker timePicker = (TimePicker) findViewById(R.id.time_picker);
        // Follows the device's 12/24-hour setting.
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
        timePicker.setCurrentHour(mAlarm.hour);
        timePicker.setCurrentMinute(mAlarm.minutes);
        // getWeekdays is indexed by Calendar day constants, so dayNames[DAYS[i]] is the default
        // locale's name for box i; box 0 gets Calendar.MONDAY's entry.
        String[] dayNames = new DateFormatSymbols().getWeekdays();
        for (int i = 0; i < DAY_IDS.length; i++) {
            CheckBox day = (CheckBox) findViewById(DAY_IDS[i]);
            day.setText(dayNames[DAYS[i]]);
            day.setChecked(mAlarm.daysOfWeek.isSet(i));
        }
        final CheckBox vibrate = (CheckBox) findViewById(R.id.alarm_vibrate);
        vibrate.setChecked(mAlarm.vibrate);
        final EditText label = (EditText) findViewById(R.id.alarm_label);
        label.setText(mAlarm.label);

        findViewById(R.id.alarm_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlarm.hour = timePicker.getCurrentHour();
                mAlarm.minutes = timePicker.getCurrentMinute();
                for (int i = 0; i < DAY_IDS.length; i++) {
                    // Each box is looked up again here, so its state at the moment of saving is
                    // read.
                    mAlarm.daysOfWeek.set(i, ((CheckBox) findViewById(DAY_IDS[i])).isChecked());
                }
                mAlarm.vibrate = vibrate.isChecked();
                mAlarm.label = label.getText().toString();
                mAlarm.enabled = true;
                // An id of -1 takes the add path; any other id overwrites the stored alarm.
                if (mAlarm.id == -1) {
                    Alarms.addAlarm(SetAlarm.this, mAlarm);
                } else {
                    Alarms.setAlarm(SetAlarm.this, mAlarm);
                }
                popAlarmSetToast(SetAlarm.this, mAlarm.hour, mAlarm.minutes, mAlarm.daysOfWeek);
                finish();
            }
        });
    }

    /** Tells how long it is until an alarm at this time and on these days rings. */
    public static void popAlarmSetToast(Context context, int hour, int minute,
            Alarm.DaysOfWeek daysOfWeek) {
        // A throwaway Alarm that carries only the given time and days, for calculateAlarm.
        Alarm alarm = new Alarm();
        alarm.hour = hour;
        alarm.minutes = minute;
        alarm.daysOfWeek = daysOfWeek;
        long now = System.currentTimeMillis();
        // Adding 59999 before dividing rounds part minutes up: 90,001 ms left gives 150,000 /
        // 60,000 = 2, and 3,660,000 ms gives 61, shown as "1:01".
        long minutes = (Alarms.calculateAlarm(alarm, now) - now + 59999) / 60000;
        String delta = String.format("%d:%02d", minutes / 60, minutes % 60);
        Toast.makeText(context, context.getString(R.string.alarm_set, delta), Toast.LENGTH_LONG).show();
    }
}
