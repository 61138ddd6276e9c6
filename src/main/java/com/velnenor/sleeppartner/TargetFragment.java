/*
 * Settings fragment with two targets: a sleep time that drives the overlay service, and a wake-up
 * time stored as an alarm through Alarms. A broadcast receiver is registered on the application
 * context in onCreateView and unregistered in onDestroyView. It keeps the sleep switch and picker
 * in step with the overlay service's enabled and disabled broadcasts. setupViews loads the stored
 * values into the pickers and switches, and wires listeners that write preferences, start, stop or
 * update the overlay service, and save the alarm with a background SaveAlarmTask. A Boolean in the
 * sleep switch's tag tells user toggles apart from changes made by code.
 */
package com.velnenor.sleeppartner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.velnenor.sleeppartner.bases.Alarm;
import com.velnenor.sleeppartner.bases.Alarms;
import com.velnenor.sleeppartner.presenter.SleepPartnerPrefs;
import com.velnenor.sleeppartner.presenter.view.WakeappTimePicker;
import com.velnenor.sleeppartner.service.OverlayService;
import com.velnenor.sleeprec.util.DebugLog;
import com.velnenor.sleeprec.util.SleepRecPrefs;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TargetFragment extends Fragment {

    /**
     * Bound to the thread that creates the fragment, so its delayed runnables run there; it only
     * debounces wake-up picker changes.
     */
    Handler mHandler = new Handler();

    /**
     * The latest alarm save; each debounced picker change cancels it and starts a new one.
     */
    SaveAlarmTask mSaveAlarmTask;
    /**
     * Application context, set in onCreateView; the receiver is registered and unregistered on
     * this same context, and it is used for preference reads and writes.
     */
    Context mContext;

    private ImageView mSleepDisableView;
    private WakeappTimePicker mSleepPicker;
    private SwitchCompat mSleepSwitch;

    /**
     * Mirrors the overlay service's state, which the service can change outside this screen.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velnenor.sleeppartner.xperialabs.overlayservice.intent.action.ENABLED".equals(action)) {
                /** Overlay Service has been enabled!! */
                mSleepSwitch.setTag(false);
                // The tag is false during this setChecked, so the checked listener treats the
                // change as coming from code and does not write the preference or start or stop
                // the service again; the tag then goes back to true.
                mSleepSwitch.setChecked(true);
                mSleepSwitch.setTag(true);
                mSleepDisableView.setVisibility(View.GONE);
                mSleepPicker.setEnabled(true);
            } else if ("com.velnenor.sleeppartner.xperialabs.overlayservice.intent.action.DISABLED".equals(action)) {
                /** Overlay Service has been disabled!! */
                mSleepSwitch.setTag(false);
                mSleepSwitch.setChecked(false);
                mSleepSwitch.setTag(true);
                mSleepDisableView.setVisibility(View.VISIBLE);
                mSleepPicker.setEnabled(false);
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity().getApplicationContext();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velnenor.sleeppartner.xperialabs.overlayservice.intent.action.ENABLED");
        filter.addAction("com.velnenor.sleeppartner.xperialabs.overlayservice.intent.action.DISABLED");
        // Registration happens each time the view is created and pairs with the unregister in
        // onDestroyView, so recreated views never register twice.
        mContext.registerReceiver(mReceiver, filter);

        return inflater.inflate(R.layout.fragment_target, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mContext.unregisterReceiver(mReceiver);
    }

    private void setupViews(View view) {
        // SLEEP TARGET TIME
        mSleepPicker = (WakeappTimePicker) view.findViewById(R.id.target_sleep_time_picker);
        // The hour and minute locals are reused below for the wake-up picker values.
        int hour = SleepPartnerPrefs.getSleepTargetHours(getActivity(), DateTimeZone.getDefault());
        int minute = SleepPartnerPrefs.getSleepTargetMinutes(getActivity(), DateTimeZone.getDefault());
        mSleepPicker.setValue(hour, minute);
        mSleepPicker.setOnValueChangeListener(new WakeappTimePicker.OnValueChangeListener() {
            @Override
            public void onValueChange(int hour, int min) {
                // Only the time of day is taken from the picker, e.g. 23:30 becomes today's date
                // at 23:30:00.000 in the default zone.
                DateTime dateTime = DateTime.now();
                dateTime = dateTime.withTime(hour, min, 0, 0);
                SleepPartnerPrefs.saveSleepTarget(getActivity(), dateTime);
                // Tells the running service about the new sleep target.
                OverlayService.update(getActivity().getApplicationContext());
            }
        });

        // SLEEP SWITCH
        mSleepSwitch = (SwitchCompat) view.findViewById(R.id.target_sleep_switch);
        boolean enabled = SleepPartnerPrefs.isEnableOverlayFilter(mContext);
        mSleepSwitch.setTag(false);
        mSleepSwitch.setChecked(enabled);
        // The tag must hold a Boolean before any user toggle, because the checked listener unboxes
        // getTag() and a null tag would throw.
        mSleepSwitch.setTag(true);

        mSleepPicker.setEnabled(enabled);
        mSleepDisableView = (ImageView) view.findViewById(R.id.target_sleep_disable_view);
        // The disable view shows while the overlay is off; tapping it checks the switch with the
        // tag at true, so that counts as a user request and starts the service.
        if (enabled) {
            mSleepDisableView.setVisibility(View.GONE);
        } else {
            mSleepDisableView.setVisibility(View.VISIBLE);
        }

        mSleepDisableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d("");
                mSleepSwitch.setChecked(true);
            }
        });

        mSleepSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // True for taps by the user and false while the receiver updates the switch, so
                // only user changes are persisted.
                final boolean isUserRequest = (boolean) mSleepSwitch.getTag();
                if (isUserRequest) {
                    // Save the value
                    SleepPartnerPrefs.setEnableOverlayFilter(mContext, isChecked);
                    if (isChecked) {
                        DebugLog.d("overlay settings TRUE => start service");
                        OverlayService.startIfNeeded(getActivity().getApplicationContext());
                    } else {
                        DebugLog.d("overlay settings FALSE => stop service");
                        OverlayService.stop(getActivity().getApplicationContext());
                    }
                }
            }
        });

        // WAKEUP ALARM TARGET TIME

        WakeappTimePicker wakeupTimePicker = (WakeappTimePicker) view.findViewById(R.id.target_wakeup_time_picker);
        // -1 means no wake-up alarm id has been saved yet.
        int alarmId = SleepPartnerPrefs.getWakeUpAlarmId(mContext);

        Alarm alarm;
        boolean alarmEnabled = false;
        // Three cases: a saved id with an existing alarm uses that alarm's time and enabled flag;
        // a saved id whose alarm is missing falls back to the preference time, disabled; no id
        // uses the preference time, disabled, and saves a first alarm.
        if (alarmId != -1) {
            alarm = Alarms.getAlarm(getActivity().getContentResolver(), alarmId);
            if (alarm != null) {
                hour = alarm.hour;
                minute = alarm.minutes;
                alarmEnabled = alarm.enabled;
            } else {
                // The alarm is not found
                // use default settings
                hour = SleepPartnerPrefs.getWakeUpTargetHours(getActivity(), DateTimeZone.getDefault());
                minute = SleepPartnerPrefs.getWakeUpTargetMinutes(getActivity(), DateTimeZone.getDefault());
            }
        } else {
            hour = SleepPartnerPrefs.getWakeUpTargetHours(getActivity(), DateTimeZone.getDefault());
            minute = SleepPartnerPrefs.getWakeUpTargetMinutes(getActivity(), DateTimeZone.getDefault());

            // Save the alarm for the first time
            mSaveAlarmTask = new SaveAlarmTask();
            // The first save creates a disabled alarm in the background and stores its id when
            // done, so this call returns before the id exists.
            mSaveAlarmTask.execute(hour, minute);

        }

        // The picker stays disabled unless an existing alarm is enabled.
        wakeupTimePicker.setEnabled(alarmEnabled);
        wakeupTimePicker.setValue(hour, minute);
        wakeupTimePicker.setOnValueChangeListener(new WakeappTimePicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final int hour, final int min) {
                // Debounce: every change drops pending posts, so only the last value within one
                // second is saved, e.g. scrolling 7:00, 7:05, 7:10 quickly saves just 7:10.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSaveAlarmTask != null) {
                            // Cancelling only stops a task that has not yet reached its
                            // isCancelled check; one already past it still finishes its save.
                            mSaveAlarmTask.cancel(true);
                        }
                        mSaveAlarmTask = new SaveAlarmTask();
                        mSaveAlarmTask.execute(hour, min);
                    }
                }, 1000);
            }
        });

        final ImageView wakeUpDisableView = (ImageView) view.findViewById(R.id.target_wake_up_disable_view);
        if (alarmEnabled) {
            wakeUpDisableView.setVisibility(View.GONE);
        } else {
            wakeUpDisableView.setVisibility(View.VISIBLE);
        }
        final SwitchCompat wakeUpSwitch = (SwitchCompat) view.findViewById(R.id.target_wake_up_switch);
        wakeUpSwitch.setChecked(alarmEnabled);
        wakeUpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The id is read again on every toggle because the first SaveAlarmTask may have
                // stored it after setupViews ran.
                int alarmId = SleepPartnerPrefs.getWakeUpAlarmId(getActivity());
                if (alarmId != -1) {
                    Alarm alarm = Alarms.getAlarm(getActivity().getContentResolver(), alarmId);
                    // If the stored id no longer resolves to an alarm, nothing is saved, but the
                    // views below still follow the switch.
                    if (alarm != null) {
                        alarm.enabled = isChecked;
                        Alarms.setAlarm(mContext, alarm);
                    }
                } else {
                    // With no saved alarm the switch is turned back off, which calls this listener
                    // again with false; that call sets the views for off.
                    buttonView.setChecked(false);
                    // The return skips the picker, disable view and preference updates for this
                    // call; the nested call made by setChecked(false) handles them.
                    return;
                }

                // Enable or disable timepicker
                wakeupTimePicker.setEnabled(isChecked);
                if (isChecked) {
                    wakeUpDisableView.setVisibility(View.GONE);
                } else {
                    wakeUpDisableView.setVisibility(View.VISIBLE);
                }

                // set the value in shared preference
                SleepRecPrefs.setReceiveLogEnabled(getActivity().getApplicationContext(), isChecked);
            }
        });

        wakeUpDisableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d("");
                // Checking the switch here runs the same listener as a user toggle.
                wakeUpSwitch.setChecked(true);
            }
        });

    }

    /**
     * Creates or updates the wake-up alarm off the main thread and records its id and time in
     * preferences.
     */
    private class SaveAlarmTask extends AsyncTask<Integer, Void, Void> {
        int mHours;
        int mMinutes;

        @Override
        protected Void doInBackground(Integer... params) {
            // Make Alarm
            mHours = params[0];
            mMinutes = params[1];
            // Cancellation is checked once, before any work; a task cancelled later still
            // completes.
            if (!isCancelled()) {
                // Read the saved alarm id
                int id = SleepPartnerPrefs.getWakeUpAlarmId(mContext);
                // Make and save alarm
                Alarm alarm = saveAlarm(id, mHours, mMinutes);
                // A null result means the saved id pointed to a missing alarm; the preferences are
                // then left unchanged.
                if (alarm != null) {
                    // Stores the alarm's id as it stands after add or set, so later toggles and
                    // saves find this alarm.
                    SleepPartnerPrefs.saveWakeUpAlarmId(mContext, alarm.id);
                    DateTime dateTime = DateTime.now();
                    // The wake-up target is stored as today's date at the alarm's hour and minute,
                    // with seconds cleared.
                    dateTime = dateTime.withTime(alarm.hour, alarm.minutes, 0, 0);
                    SleepPartnerPrefs.saveWakeUpTarget(mContext, dateTime);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        private Alarm saveAlarm(int oldAlarm, int hours, int minutes) {
            Alarm alarm;
            // A new alarm keeps id -1, which makes the step below add it instead of updating it.
            if (oldAlarm == -1) {
                alarm = new Alarm();
                alarm.id = oldAlarm;
                alarm.enabled = false;  // Alarm is disabled by default
                Alarm.DaysOfWeek daysOfWeek = new Alarm.DaysOfWeek(0x7f);
                alarm.daysOfWeek = daysOfWeek;
                alarm.vibrate = true;
                alarm.label = "";
                // Uses the system's default alarm alert sound.
                alarm.alert = getDefaultUri();

            } else {
                // May return null if the stored alarm was removed; in that case nothing is
                // written.
                alarm = Alarms.getAlarm(mContext.getContentResolver(), oldAlarm);
                LogUtils.d("Alert uri" + (alarm != null ? alarm.alert : "null"));
            }
            if (alarm != null) {
                alarm.hour = hours;
                alarm.minutes = minutes;
                // Adds when the alarm has no id yet; otherwise updates the stored alarm with the
                // new time.
                if (alarm.id == -1) {
                    Alarms.addAlarm(mContext, alarm);
                } else {
                    Alarms.setAlarm(mContext, alarm);
                }
            }
            return alarm;
        }

        private Uri getDefaultUri() {
            return Settings.System.DEFAULT_ALARM_ALERT_URI;
        }
    }
}
