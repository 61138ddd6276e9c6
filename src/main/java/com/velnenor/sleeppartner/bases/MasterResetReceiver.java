package com.velnenor.sleeppartner.bases;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * BroadcastReceiver class for catching master reset intents. When caught the
 * application's shared preferences are cleared.
 */
public class MasterResetReceiver extends BroadcastReceiver {

    /**
     * Master reset broadcast action.
     */
    private static final String MASTER_RESET = "com.sonyericsson.settings.MASTERRESET";

    private static final String SHARED_PREFS_NAME = "com.velnenor.sleeppartner.xperialabs_preferences";

    /**
     * Will be called when the broadcast is received.
     * 
     * @param context
     *            The application context.
     * @param intent
     *            The master reset intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action != null && action.equals(MASTER_RESET)) {
            SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME,
                    Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.commit();
        }
    }

}
