package com.velnenor.sleeppartner.bases;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake, and wakes the screen, from the alarm's broadcast until its alert screen is
 * done.
 */
public class AlarmAlertWakeLock {

    private static PowerManager.WakeLock sCpuWakeLock;

    static synchronized void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "AlarmClock");
        sCpuWakeLock.acquire();
    }

    static synchronized void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}
