/*
 * Background task that records one action, then turns the last 31 days of use history into sleep
 * records. Each record is stamped with the user's target bed-in and wake-up times and reported to
 * the analytics helper, and the records are then stored and the use histories deleted. A wake lock
 * keeps the CPU running from before the work until after it, even if the work throws.
 */
package com.velnenor.sleeppartner.sleeplog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.velnenor.sleeppartner.WakeappApplication;
import com.velnenor.sleeppartner.WakeappGAHelper;
import com.velnenor.sleeppartner.presenter.SleepPartnerPrefs;
import com.velnenor.sleeprec.classifier.ClassifySleep;
import com.velnenor.sleeprec.classifier.InactiveBasedClassifier;
import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.sensor.UseHistorySaver;
import com.velnenor.sleeprec.util.DebugLog;

import java.util.List;

import org.joda.time.DateTime;

public class SaveLogsAsyncTask extends AsyncTask<String, Void, Void> {

    /**
     * Log-tag.
     */
    private static final String TAG = "SaveLogsAsyncTask";

    /**
     * WakeLock.
     */
    private static PowerManager.WakeLock sWakeLock;

    /**
     * Context.
     */
    private Context mContext;

    /**
     * Constructor.
     *
     * @param context The app-context.
     */
    public SaveLogsAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(String... strings) {
        try {
            acquireWakeLock(mContext);
            // execute must be given at least one string, and only the first is used; with none,
            // this throws ArrayIndexOutOfBoundsException.
            saveLogs(strings[0]);
        } finally {
            // Runs even if acquiring or saving throws; the null check in releaseLock covers a lock
            // that was never created.
            releaseLock();
        }

        return null;
    }

    /**
     * Save logs.
     *
     * @param action Action.
     */
    private void saveLogs(String action) {
        UseHistorySaver.saveActionBlocking(mContext, action);
        ClassifySleep classifySleep = new ClassifySleep(mContext,
                new InactiveBasedClassifier());
        List<SleepRecord> records = classifySleep.classify(DateTime.now().minusDays(31), DateTime.now());
        DateTime targetBedIn = SleepPartnerPrefs.getSleepTarget(mContext);
        DateTime targetWakeUp = SleepPartnerPrefs.getWakeUpTarget(mContext);
        for (SleepRecord record : records) {
            // Targets are set here so the records handed to addToDB already carry them.
            record.setTargetBedInTime(targetBedIn);
            record.setTargetWakeUpTime(targetWakeUp);

            DebugLog.d("record:" + record);
            WakeappGAHelper.onInsertSleepLogsToDB((WakeappApplication) mContext.getApplicationContext(), record);
        }

        // With no records, nothing is stored and the use histories are kept.
        if (records.size() > 0) {
            classifySleep.addToDB(records);
            classifySleep.deleteUseHistories();
        }

    }

    /**
     * Acquires the wake lock.
     *
     * @param context The app-context.
     */
    private static void acquireWakeLock(Context context) {
        // While a lock is held, it is reused rather than acquired a second time.
        if (sWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sWakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    TAG);
            sWakeLock.acquire();
        }
    }

    /**
     * Release lock.
     */
    private static void releaseLock() {
        if (sWakeLock != null) {
            sWakeLock.release();
            sWakeLock = null;
        }
    }
}
