/*
 * Forwards each received broadcast's action to UseHistorySaver for storage, but only while
 * SleepRecPrefs reports receive logging as enabled for this context.
 */
package com.velnenor.sleeprec.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.sleeprec.sensor.UseHistorySaver;
import com.velnenor.sleeprec.util.SleepRecPrefs;

/**
 * Receiver to register use histories
 */
public class UseHistoryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SleepRecPrefs.getReceiveLogEnabled(context)) {
            // Saving happens in the started service, so this receiver returns at once.
            UseHistorySaver.saveAction(context, intent.getAction());
        }
    }

}
