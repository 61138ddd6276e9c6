/*
 * Reads and writes the Sleep Partner settings, which live in two SharedPreferences stores. A
 * private file named by SLEEP_PARTNER_PREFERENCE holds app state: the expand flag, the sleep and
 * wake-up targets, the alarm id, and the terms and questionnaire flags. The default preferences
 * hold user settings, whose keys mostly come from string resources. Every method is static and
 * takes a Context, so each call looks its store up again, and writes go through apply(). The
 * targets are saved as ISO 8601 strings and read back as UTC DateTimes, with hour and minute
 * getters converting them into a caller-given zone. syncWithSleepRec copies whether the saved
 * wake-up alarm is enabled into SleepRecPrefs.
 */
package com.velnenor.sleeppartner.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.bases.Alarm;
import com.velnenor.sleeppartner.bases.Alarms;
import com.velnenor.sleeprec.util.SleepRecPrefs;
import com.velnenor.sleeprec.util.TimeUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Helper for preferences in the Sleep Partner app
 */
public class SleepPartnerPrefs {

    /**
     * Name of the private preferences file that holds app state; the user settings further down
     * use the default preferences instead.
     */
    private static final String SLEEP_PARTNER_PREFERENCE = "sleep_partner_preference";

    /**
     * Inclusive bounds that setBlueLightFilterType clamps the stored filter type into.
     */
    public static final int FILTER_TYPE_MIN = 0;
    public static final int FILTER_TYPE_MAX = 10;

    /**
     * Looks the private store up on every call; MODE_PRIVATE keeps the file readable only by this
     * app.
     */
    private static SharedPreferences sleepPartnerPrefs(Context context) {
        return context.getSharedPreferences(SLEEP_PARTNER_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * Key for the boolean returned by getExpandAreaSetting, which defaults to false when nothing
     * was saved.
     */
    private static final String IS_EXPAND = "is_expand";

    public static void saveExpandAreaSetting(Context context, boolean isExpand) {
        SharedPreferences.Editor editor = sleepPartnerPrefs(context).edit();

        editor.putBoolean(IS_EXPAND, isExpand);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after this sees the new value.
        editor.apply();
    }

    /**
     * Registers the same listener on both stores, so it hears changes to app state and to
     * default-preference settings alike. Pair each call with
     * unregisterOnSharedPreferenceChangeListener using the same listener, which detaches it from
     * both stores.
     */
    public static void registerOnSharedPreferenceChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences sleepPreferences = sleepPartnerPrefs(context);
        sleepPreferences.registerOnSharedPreferenceChangeListener(listener);
        PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnSharedPreferenceChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences sleepPartnerPreferences = sleepPartnerPrefs(context);
        sleepPartnerPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        PreferenceManager.getDefaultSharedPreferences(context)
                .unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static boolean getExpandAreaSetting(Context context) {
        SharedPreferences setting = sleepPartnerPrefs(context);
        return setting.getBoolean(IS_EXPAND, false);
    }

    private static final String SLEEP_TARGET = "sleep_target";

    /**
     * Stores the sleep target as an ISO 8601 UTC string.
     * @param context
     * @param targetDateTime the sleep target
     */
    public static void saveSleepTarget(Context context, DateTime targetDateTime) {
        SharedPreferences.Editor editor = sleepPartnerPrefs(context).edit();
        String target = TimeUtils.getUtcInIso8601(targetDateTime);
        editor.putString(SLEEP_TARGET, target);
        editor.apply();
    }

    /**
     * @param context
     * @return the sleep target in UTC; the default is 23:00 of the current day
     */
    public static DateTime getSleepTarget(Context context) {
        // The default is today at 23:00 in the device's default zone, formatted the same way as a
        // saved value, so both the saved and the default case go through one parse.
        String defaultDateTime = TimeUtils.getUtcInIso8601(DateTime.now().withTime(23, 0, 0, 0));
        String target = sleepPartnerPrefs(context).getString(SLEEP_TARGET, defaultDateTime);
        // withZoneRetainFields keeps the parsed hour and minute fields and only relabels the zone
        // as UTC. The returned instant therefore matches the stored one when the string was
        // written in UTC, as saveSleepTarget writes it.
        return DateTime.parse(target).withZoneRetainFields(DateTimeZone.UTC);
    }

    /**
     * Exposes the key so a change listener registered above can tell when the sleep target was
     * rewritten.
     */
    public static String getSleepTargetKeyName() {
        return SLEEP_TARGET;
    }

    /**
     * Converts the UTC target into timeZone before reading the hour. For example, a stored 14:30
     * UTC read with a +09:00 zone gives 23 here and 30 from getSleepTargetMinutes.
     */
    public static int getSleepTargetHours(Context context, DateTimeZone timeZone) {
        return getSleepTarget(context).withZone(timeZone).getHourOfDay();
    }

    public static int getSleepTargetMinutes(Context context, DateTimeZone timeZone) {
        return getSleepTarget(context).withZone(timeZone).getMinuteOfHour();
    }

    private static final String WAKE_UP_TARGET = "wake_up_target";

    /**
     * Stores the wake up target as an ISO 8601 UTC string.
     * @param context
     * @param targetDateTime the wake up target
     */
    public static void saveWakeUpTarget(Context context, DateTime targetDateTime) {
        SharedPreferences.Editor editor = sleepPartnerPrefs(context).edit();
        String targetInISO =  TimeUtils.getUtcInIso8601(targetDateTime);
        editor.putString(WAKE_UP_TARGET, targetInISO);
        editor.apply();
    }

    /**
     * @param context
     * @return the wake up target in UTC; the default is 07:00 of the current day
     */
    public static DateTime getWakeUpTarget(Context context) {
        // The default is today at 07:00 local time, formatted like a saved value. As in
        // getSleepTarget, the parsed result is relabelled as UTC.
        String defaultDateTime = TimeUtils.getUtcInIso8601(DateTime.now().withTime(7, 0, 0, 0));
        String target = sleepPartnerPrefs(context).getString(WAKE_UP_TARGET, defaultDateTime);
        return DateTime.parse(target).withZoneRetainFields(DateTimeZone.UTC);
    }

    /**
     * Same zone conversion as getSleepTargetHours, applied to the wake-up target.
     */
    public static int getWakeUpTargetHours(Context context, DateTimeZone timeZone) {
        return getWakeUpTarget(context).withZone(timeZone).getHourOfDay();
    }

    public static int getWakeUpTargetMinutes(Context context, DateTimeZone timeZone) {
        return getWakeUpTarget(context).withZone(timeZone).getMinuteOfHour();
    }

    private static final String WAKE_UP_ALARM_ID = "wake_up_alarm_id";

    public static void saveWakeUpAlarmId(Context context, int alarmId) {
        SharedPreferences.Editor editor = sleepPartnerPrefs(context).edit();
        editor.putInt(WAKE_UP_ALARM_ID, alarmId);
        editor.apply();
    }

    /**
     * Returns -1 when no alarm id has been saved; syncWithSleepRec treats -1 as meaning there is
     * no wake-up alarm.
     */
    public static int getWakeUpAlarmId(Context context) {
        return sleepPartnerPrefs(context).getInt(WAKE_UP_ALARM_ID, -1);
    }

    /**
     * Flag set by the terms page. WelcomeActivity reads it to decide whether to skip the welcome
     * pages.
     */
    private static final String WAKE_UP_TERMS_ACCEPTED = "wake_up_terms_accepted";

    public static boolean isTermsAccepted(Context context) {
        SharedPreferences setting = sleepPartnerPrefs(context);
        return setting.getBoolean(WAKE_UP_TERMS_ACCEPTED, false);
    }

    public static void setTermsAccepted(Context context, boolean accepted) {
        SharedPreferences.Editor editor = sleepPartnerPrefs(context).edit();
        editor.putBoolean(WAKE_UP_TERMS_ACCEPTED, accepted);
        editor.apply();
    }

    /**
     * Three independent questionnaire flags follow: sent, notification consumed and notification
     * happened. Each defaults to false, and no setter clears another flag.
     */
    private static final String WAKE_UP_QUESTIONNAIRE_SENT = "wake_up_questionnaire_sent";

    public static boolean hasQuestionnaireBeenSent(Context context) {
        return sleepPartnerPrefs(context).getBoolean(WAKE_UP_QUESTIONNAIRE_SENT, false);
    }

    public static void setQuestionnaireSent(Context context, boolean sent) {
        SharedPreferences.Editor editor = sleepPartnerPrefs(context).edit();
        editor.putBoolean(WAKE_UP_QUESTIONNAIRE_SENT, sent);
        editor.apply();
    }

    private static final String WAKE_UP_QUESTIONNAIRE_NOTIFICATION_CONSUMED =
            "wake_up_questionnaire_notification_consumed";

    public static boolean hasQuestionnaireNotificationBeenConsumed(Context context) {
        return sleepPartnerPrefs(context).getBoolean(WAKE_UP_QUESTIONNAIRE_NOTIFICATION_CONSUMED,
                false);
    }

    public static void setQuestionnaireNotificationConsumed(Context context, boolean consumed) {
        SharedPreferences.Editor editor = sleepPartnerPrefs(context).edit();
        editor.putBoolean(WAKE_UP_QUESTIONNAIRE_NOTIFICATION_CONSUMED, consumed);
        editor.apply();
    }

    private static final String WAKE_UP_QUESTIONNAIRE_NOTIFICATION_HAPPENED =
            "wake_up_questionnaire_notification_happened";

    public static boolean hasQuestionnaireNotificationBeenHappened(Context context) {
        return sleepPartnerPrefs(context).getBoolean(WAKE_UP_QUESTIONNAIRE_NOTIFICATION_HAPPENED,
                false);
    }

    public static void setQuestionnaireNotificationBeenHappened(Context context, boolean consumed) {
        SharedPreferences.Editor editor = sleepPartnerPrefs(context).edit();
        editor.putBoolean(WAKE_UP_QUESTIONNAIRE_NOTIFICATION_HAPPENED, consumed);
        editor.apply();
    }

    /**
     * Unlike the keys above, this flag lives in the default preferences, so the listener
     * registered on that store also reports its changes.
     */
    private static final String KEY_IS_ENABLE_OVERLAY_FILTER = "overlay_filter";

    public static boolean isEnableOverlayFilter(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(KEY_IS_ENABLE_OVERLAY_FILTER, false);
    }

    public static void setEnableOverlayFilter(Context context, boolean isEnableOverlayFilter) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_IS_ENABLE_OVERLAY_FILTER, isEnableOverlayFilter);
        editor.apply();
    }

    /**
     * This and the next three settings use keys from string resources and default to true until
     * the user changes them.
     */
    public static boolean isEnableBlueLightCut(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.key_settings_blue_light_cut), true);
    }

    public static boolean isEnableLuminanceCut(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(
                context.getString(R.string.key_settings_luminance_cut), true);
    }

    public static boolean isEnableTts(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.key_settings_tts), true);
    }

    public static boolean isEnableVibration(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.key_settings_vibration), true);
    }

    /**
     * The value is stored as a string and parsed here. The default "-1" gives -1, and a
     * non-numeric stored value makes Integer.parseInt throw NumberFormatException.
     */
    public static int getMessageInterval(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String val = preferences.getString(context.getString(R.string.key_settings_message_timing), "-1");
        return Integer.parseInt(val);
    }

    public static int getBlockingInterval(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same string storage and parsing as getMessageInterval, with a default of 10 when unset.
        String val = preferences.getString(context.getString(R.string.key_settings_block_timing), "10");
        return Integer.parseInt(val);
    }

    /**
     * update setting value in the SleepRec library according to the setting in the SLEEPPARTNER
     */
    public static void syncWithSleepRec(Context context) {
        // enabled stays false unless three things hold: an alarm id was saved, the lookup returns
        // an alarm, and that alarm is enabled. The result is written to SleepRecPrefs in every
        // case, so a missing alarm turns log receiving off.
        boolean enabled = false;
        int alarmId = getWakeUpAlarmId(context);
        if (alarmId != -1) {
            Alarm alarm = Alarms.getAlarm(context.getContentResolver(), alarmId);
            enabled = (alarm != null) ? alarm.enabled : false;
        }
        SleepRecPrefs.setReceiveLogEnabled(context, enabled);
    }

    public static int getBlueLightFilterType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the stored type without clamping it and returns 0 when unset.
        return preferences.getInt(context.getString(R.string.key_settings_cutting_color), 0);
    }

    public static void setBlueLightFilterType(Context context, int type) {
        // Clamps type into FILTER_TYPE_MIN..FILTER_TYPE_MAX before saving: -3 is stored as 0, 15
        // as 10, and in-range values are stored unchanged.
        if (type < FILTER_TYPE_MIN) {
            type = FILTER_TYPE_MIN;
        } else if (type > FILTER_TYPE_MAX) {
            type = FILTER_TYPE_MAX;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(context.getString(R.string.key_settings_cutting_color), type);
        editor.apply();
    }
}
