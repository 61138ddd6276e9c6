/*
 * Settings screen built from the sleep_partner_settings preference XML. onCreate loads it, wires
 * the click handlers, disables vibration when the device check fails and removes the debug entry.
 * onResume brings the silent-mode checkbox and snooze summary up to date and registers a
 * shared-preference listener, which onPause removes. The silent-mode checkbox is written straight
 * into the system ringer-streams setting, and clicks on the introduction, about or debug entries
 * start the matching activity.
 */
package com.velnenor.sleeppartner.presenter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.Util;
import com.velnenor.sleeppartner.bases.Alarms;
import com.velnenor.sleeppartner.debug.DebugActivity;
import com.velnenor.sleeprec.util.DebugLog;

/**
 * Settings class.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default snooze value.
     */
    public static final String DEFAULT_SNOOZE = "10";

    /**
     * Default volume button action value.
     */
    public static final String DEFAULT_VOLUME_BEHAVIOR = "0";

    /**
     * Key for volume button action. {@value SettingsFragment#KEY_VOLUME_BEHAVIOR} .
     */
    public static final String KEY_VOLUME_BEHAVIOR = "volume_button_setting";

    /**
     * Key for snooze action. {@value SettingsFragment#KEY_ALARM_SNOOZE} .
     */
    public static final String KEY_ALARM_SNOOZE = "snooze_duration";

    /**
     * Mask for the alarm stream inside the system MODE_RINGER_STREAMS_AFFECTED bit set, where a
     * set bit means ringer mode affects that stream.
     */
    private static final int ALARM_STREAM_TYPE_BIT =
            1 << AudioManager.STREAM_ALARM;

    /**
     * Key for alarm in silent mode. {@value SettingsFragment#KEY_ALARM_IN_SILENT_MODE} .
     */
    private static final String KEY_ALARM_IN_SILENT_MODE = "alarm_in_silent_mode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sleep_partner_settings);
        setup();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Screen and preferences are null-checked before registering; onPause removes the
        // listener, so it is active only while resumed.
        PreferenceScreen prefScreen = getPreferenceScreen();
        if (prefScreen != null) {
            SharedPreferences prefs = prefScreen.getSharedPreferences();
            if (prefs != null) {
                prefs.registerOnSharedPreferenceChangeListener(this);
            }
        }

        // Runs on each resume, so the checkbox picks up changes to the system setting made while
        // this screen was away.
        refresh();
    }

    @Override
    public void onPause() {
        PreferenceScreen prefScreen = getPreferenceScreen();
        if (prefScreen != null) {
            SharedPreferences prefs = prefScreen.getSharedPreferences();
            if (prefs != null) {
                prefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        // Update the next alert.
        Alarms.setNextAlert(getActivity(), 0);
        super.onPause();
    }

    private void setup() {
        Preference introductionPref = findPreference(getString(R.string.key_settings_introduction));
        introductionPref.setOnPreferenceClickListener(this);

        Preference aboutPref = findPreference(getString(R.string.key_settings_about));
        aboutPref.setOnPreferenceClickListener(this);

        // When Util.hasVibrate returns false the vibration checkbox is greyed out and forced off,
        // so its stored value becomes false.
        if (!Util.hasVibrate(getActivity())) {
            CheckBoxPreference vibrationPref = (CheckBoxPreference) findPreference(
                    getString(R.string.key_settings_vibration));
            vibrationPref.setEnabled(false);
            vibrationPref.setChecked(false);
        }

        PreferenceCategory otherCategory = (PreferenceCategory) findPreference(
                getString(R.string.key_settings_category_other));

        Preference debugPref = findPreference(
                getString(R.string.key_settings_debug));
        // The debug entry is taken off the other category here, so it is not shown on this screen.
        otherCategory.removePreference(debugPref);
    }

    private void refresh() {
        CheckBoxPreference checkBoxPreference =
                (CheckBoxPreference) findPreference(KEY_ALARM_IN_SILENT_MODE);

        // getInt falls back to 0 if the setting is absent; with no bits set the alarm bit is clear
        // and the box shows checked.
        final int ringerModeStreamTypes = Settings.System.getInt(getActivity()
                .getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
        // Checked means the alarm bit is clear, so ringer mode leaves alarms alone. For example,
        // if the stored mask has the alarm bit set, the AND is nonzero and the box is unchecked.
        checkBoxPreference.setChecked((ringerModeStreamTypes & ALARM_STREAM_TYPE_BIT) == 0);
        checkBoxPreference.setOnPreferenceChangeListener(this);

        ListPreference listPref = (ListPreference) findPreference(KEY_ALARM_SNOOZE);
        // Shows the label of the chosen entry as the summary; onPreferenceChange keeps it current
        // after later picks.
        listPref.setSummary(listPref.getEntry());
        listPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (KEY_ALARM_SNOOZE.equals(preference.getKey())) {
            ListPreference listPref = (ListPreference) preference;
            // newValue is the selected entry value; its index maps it back to the readable label
            // shown as summary.
            final int index = listPref.findIndexOfValue((String) newValue);
            listPref.setSummary(listPref.getEntries()[index]);
        } else if (KEY_ALARM_IN_SILENT_MODE.equals(preference.getKey())) {
            // Re-reads the current system mask so that only the alarm bit changes and the bits of
            // other streams are kept.
            int ringerModeStreamTypes = Settings.System.getInt(
                    getActivity().getContentResolver(),
                    Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);

            boolean isChecked = (Boolean) newValue;
            if (isChecked) {
                // Checking clears the bit so alarms still sound in silent mode; unchecking sets
                // it.
                ringerModeStreamTypes &= ~ALARM_STREAM_TYPE_BIT;
            } else {
                ringerModeStreamTypes |= ALARM_STREAM_TYPE_BIT;
            }

            // Writes the changed mask to system settings, so the choice applies to the whole
            // device, not just this app.
            Settings.System.putInt(getActivity().getContentResolver(),
                    Settings.System.MODE_RINGER_STREAMS_AFFECTED, ringerModeStreamTypes);
        }

        // Returning true for every key lets the preference store the new value as well.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Stays false for keys not matched below, telling the framework this click was not handled
        // here.
        boolean eventHandled = false;
        if (getString(R.string.key_settings_introduction).equals(preference.getKey())) {
            final Intent introductionIntent = new Intent(getActivity().getApplicationContext(),
                    WelcomeActivity.class);
            // Adds the ignore_agreement extra, set to true, to the intent for WelcomeActivity.
            introductionIntent.putExtra("ignore_agreement", true);
            startActivity(introductionIntent);
            eventHandled = true;
        } else if (getString(R.string.key_settings_about).equals(preference.getKey())) {
            final Intent intent = new Intent(getActivity().getApplicationContext(),
                    AboutActivity.class);
            startActivity(intent);
            eventHandled = true;
        } else if (getString(R.string.key_settings_debug).equals(preference.getKey())) {
            startActivity(DebugActivity.launchIntent(getActivity().getApplicationContext()));
            eventHandled = true;
        }
        return eventHandled;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only logs the changed key; nothing else reacts to shared-preference changes here.
        DebugLog.d("key=" + key);
    }

}
