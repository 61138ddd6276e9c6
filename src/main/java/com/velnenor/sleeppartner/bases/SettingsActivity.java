/*
 * Shows the preference screen from R.xml.settings and keeps its entries in step with state held
 * elsewhere. On each resume, refresh loads the two checkboxes from the system ringer-streams
 * setting and from SleepPartnerPrefs, and sets the list summaries. Clicks on those checkboxes
 * write back to the system setting, or start and stop OverlayService. The two list preferences
 * send changes to onPreferenceChange, which refresh registers as their listener, so list summaries
 * only update live after onResume has run.
 */
package com.velnenor.sleeppartner.bases;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.presenter.SleepPartnerPrefs;
import com.velnenor.sleeppartner.service.OverlayService;
import com.velnenor.sleeprec.util.DebugLog;

/**
 * A class for handle sleep partner's setting information
 */
public class SettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {
    /**
     * These keys must match the android:key values in R.xml.settings. For an unmatched key,
     * findPreference returns null and refresh then fails when it calls into the result.
     */
    private static final String KEY_ALARM_IN_SILENT_MODE = "alarm_in_silent_mode";
    static final String KEY_ALARM_SNOOZE = "snooze_duration";
    static final String KEY_VOLUME_BEHAVIOR = "volume_button_setting";
    public static final String KEY_SMART_ALARM_WINDOW = "smart_alarm_window";
    private static final String KEY_IS_ENABLE_OVERLAY_FILTER = "overlay_filter";

    /** The bit for the alarm stream type in {@link Settings.System#MODE_RINGER_STREAMS_AFFECTED}. */
    private static final int ALARM_STREAM_TYPE_BIT = 16; // 1 << AudioManager.STREAM_ALARM

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate re-reads the system setting each time the screen
        // returns, so a change made elsewhere while paused shows up.
        refresh();
    }

    @Override
    protected void onPause() {
        Alarms.setNextAlert(this, 0);
        super.onPause();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Alarm in silent mode setting update
        if (KEY_ALARM_IN_SILENT_MODE.equals(preference.getKey())) {
            // By the time this runs the checkbox has already toggled, so isChecked() is the new
            // state. Checked clears the alarm bit so ringer mode no longer silences the alarm
            // stream. For example, a stored value of 22 becomes 22 & ~16 = 6, and unchecking turns
            // 6 back into 22. A missing setting reads as 0.
            CheckBoxPreference pref = (CheckBoxPreference) preference;
            int ringerModeStreamTypes = Settings.System.getInt(
                    getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);

            if (pref.isChecked()) {
                ringerModeStreamTypes &= ~ALARM_STREAM_TYPE_BIT;
            } else {
                ringerModeStreamTypes |= ALARM_STREAM_TYPE_BIT;
            }

            Settings.System.putInt(getContentResolver(),
                    Settings.System.MODE_RINGER_STREAMS_AFFECTED, ringerModeStreamTypes);
        } else if (KEY_IS_ENABLE_OVERLAY_FILTER.equals(preference.getKey())) {
            CheckBoxPreference pref = (CheckBoxPreference) preference;
            if (pref.isChecked()) {
                DebugLog.d("overlay settings TRUE => start service");
                OverlayService.startIfNeeded(this);
            } else {
                DebugLog.d("overlay settings FALSE => stop service");
                OverlayService.stop(this);
            }
        } else {
            // Any other key falls through to the default handling. The two handled keys return
            // true to mark the click as consumed.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        final ListPreference listPref = (ListPreference) pref;
        // newValue must be one of the list's values. Otherwise findIndexOfValue returns -1 and the
        // entries lookup throws.
        final int idx = listPref.findIndexOfValue((String) newValue);
        listPref.setSummary(listPref.getEntries()[idx]);

        if (listPref.equals(((ListPreference) findPreference(KEY_SMART_ALARM_WINDOW)))) {
            Log.v("KEY_SMART_ALARM_WINDOW has been changed, " +
                    "refresh alarm manager registration");
        }

        // Returning true lets the preference save the new value.
        return true;
    }

    private void refresh() {
        // Set alarm-in-silent-mode checkbox.
        CheckBoxPreference alarmInSilentModePref = (CheckBoxPreference)
                findPreference(KEY_ALARM_IN_SILENT_MODE);
        int silentModeStreams = Settings.System.getInt(getContentResolver(),
                Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
        // Checked means the alarm bit is clear, the same rule onPreferenceTreeClick writes: 6
        // shows checked, 22 unchecked.
        alarmInSilentModePref.setChecked((silentModeStreams & ALARM_STREAM_TYPE_BIT) == 0);

        // Set the summaries for the snooze duration and smart alarm window lists.
        final ListPreference snooze =
                (ListPreference) findPreference(KEY_ALARM_SNOOZE);
        // getEntry is the label of the currently saved value, so the summary shows the current
        // choice before any change.
        snooze.setSummary(snooze.getEntry());
        snooze.setOnPreferenceChangeListener(this);

        final ListPreference smartAlarmWindow =
                (ListPreference) findPreference(KEY_SMART_ALARM_WINDOW);
        smartAlarmWindow.setSummary(smartAlarmWindow.getEntry());
        smartAlarmWindow.setOnPreferenceChangeListener(this);

        CheckBoxPreference overlayFilter = (CheckBoxPreference)
                findPreference(KEY_IS_ENABLE_OVERLAY_FILTER);
        boolean isOverlayEnabled = SleepPartnerPrefs.isEnableOverlayFilter(this);
        // The overlay checkbox state comes from SleepPartnerPrefs rather than from the checkbox's
        // own saved value.
        overlayFilter.setChecked(isOverlayEnabled);
    }
}
