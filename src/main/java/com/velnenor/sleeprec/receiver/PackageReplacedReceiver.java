package com.velnenor.sleeprec.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.sleeprec.Settings;
import com.velnenor.sleeprec.util.DebugLog;

/**
 * Receiver to listen for package updates, resets the service setting when an update is performed.
 */
public class PackageReplacedReceiver extends BroadcastReceiver {
    /** {@inheritDoc} */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is only logged and changes nothing.
        if (intent == null) {
            DebugLog.d("Invalid intent");
        } else {
            String action = intent.getAction();
            // Only this app's own update broadcast turns the service setting off; every other
            // action is ignored.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                Settings.getInstance(context).setServiceEnabled(false);
            }
        }
    }
}
