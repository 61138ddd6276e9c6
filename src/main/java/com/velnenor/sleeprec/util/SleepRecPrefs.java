package com.velnenor.sleeprec.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SleepRecPrefs {

    private static final String RECEIVE_LOG_ENABLED = "receive_log_enabled";

    private static final String SLEEP_REC_PREF = "sleep_rec";

    private static SharedPreferences sleepRecPrefs(Context context) {
        // Every call opens the same private "sleep_rec" preferences file.
        return context.getSharedPreferences(SLEEP_REC_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Set the status of Log receive.
     * @param context the context
     * @param enabled true if it is enabled
     */
    public static void setReceiveLogEnabled(Context context, boolean enabled) {
        DebugLog.d("setReceiveLogEnabled:" + enabled);
        SharedPreferences.Editor editor = sleepRecPrefs(context).edit();
        editor.putBoolean(RECEIVE_LOG_ENABLED, enabled);
        // apply() writes to disk in the background. A following getReceiveLogEnabled in this
        // process still sees the new value at once.
        editor.apply();
    }

    /**
     * Get the status of Log receive.
     * @param context the context
     * @return true if it is enabled
     */
    public static boolean getReceiveLogEnabled(Context context) {
        SharedPreferences pref = sleepRecPrefs(context);
        // Returns false when the value was never set.
        return pref.getBoolean(RECEIVE_LOG_ENABLED, false);
    }
}
