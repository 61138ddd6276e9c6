/*
 * Schedules an exact RTC_WAKEUP alarm that broadcasts ACTION_FLUSH, and runs the listener's
 * callback on a background handler thread when that broadcast arrives. The static registerAction
 * and unregisterAction pair manage the alarm through one PendingIntent keyed by REQUEST_FLUSH,
 * while an instance must be registered on a Context to receive it. Each accepted broadcast takes a
 * timed partial wake lock, calls goAsync and posts work to the AsyncHandler started in the
 * constructor; that work releases the lock and finishes the pending result. Locks still
 * outstanding are tracked so unregister can release them.
 */
package com.velnenor.sleeprec.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.velnenor.sleeprec.util.AlarmScheduler;
import com.velnenor.sleeprec.util.AsyncHandler;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WakefulFlushReceiver extends BroadcastReceiver {
    public interface WakefulActionListener {
        void onWakefulAction();
    }

    private static final String TAG = WakefulFlushReceiver.class.getSimpleName();

    public static final String ACTION_FLUSH = "com.velnenor.sleeprec.intent.action.FLUSH";

    /**
     * Request code shared by register and unregister paths so both resolve to the same
     * PendingIntent.
     */
    private static final int REQUEST_FLUSH = 0x501;
    /**
     * Milliseconds; the wake lock releases itself after this even if the posted work has not yet
     * run.
     */
    private static final long TIMEOUT_WAKE_LOCK = 5000;

    /**
     * Guarded by this; prevents double registration and unregistering a receiver that was never
     * registered.
     */
    private boolean mRegistered = false;
    private WakefulActionListener mListener;

    private AsyncHandler mHandler;
    /**
     * Copy-on-write because onReceive adds on the receiving thread, the posted runnable removes on
     * the handler thread, and releaseWakeLocks iterates over a snapshot meanwhile.
     */
    private List<WakeLock> mWakeLocks = new CopyOnWriteArrayList<WakeLock>();

    public static synchronized void registerAction(Context context, long intervalMillis) {
        // Cancels any pending flush alarm first so only the newly computed trigger remains.
        unregisterAction(context);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The interval is cast to int, so it must fit in int milliseconds; for example 60000 gives
        // a trigger one minute from now.
        calendar.add(Calendar.MILLISECOND, (int) intervalMillis);
        long triggerAtMillis = calendar.getTimeInMillis();
        PendingIntent action = getActionIntent(context);
        AlarmScheduler.scheduleAlarmExactly(context, AlarmManager.RTC_WAKEUP, triggerAtMillis, action);
    }

    public static synchronized void unregisterAction(Context context) {
        PendingIntent action = getActionIntent(context);
        AlarmScheduler.unregisterAlarm(context, action);
    }

    private static PendingIntent getActionIntent(Context context) {
        Intent intent = new Intent(ACTION_FLUSH);
        // FLAG_UPDATE_CURRENT with the same action and request code returns the same PendingIntent
        // each call, which is what lets unregisterAction cancel the alarm registerAction set.
        PendingIntent action = PendingIntent.getBroadcast(context, REQUEST_FLUSH, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return action;
    }

    public WakefulFlushReceiver(WakefulActionListener listener) {
        mListener = listener;
        // The handler thread lives from construction until destroy quits it.
        mHandler = new AsyncHandler(TAG);
        mHandler.start();
    }

    public void destroy() {
        mHandler.quit();
    }

    public void register(Context context) {
        synchronized (this) {
            if (!mRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_FLUSH);
                context.registerReceiver(this, filter);
                mRegistered = true;
            }
        }
    }

    public void unregister(Context context) {
        synchronized (this) {
            if (mRegistered) {
                context.unregisterReceiver(this);
                // Releases locks whose posted work has not run yet; that work later sees them as
                // not held and skips release.
                releaseWakeLocks();
                mRegistered = false;
            }
        }
    }

    private void releaseWakeLocks() {
        for (WakeLock wakeLock : mWakeLocks) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        mWakeLocks.clear();
    }

    private boolean validateIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        final String action = intent.getAction();
        // Only the flush action is accepted; anything else is ignored without taking a wake lock.
        if (action == null || !action.equals(ACTION_FLUSH)) {
            return false;
        }

        return true;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        if (!validateIntent(intent)) {
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Acquired before goAsync so the CPU stays awake until the handler thread runs the
        // callback, capped by TIMEOUT_WAKE_LOCK.
        wakeLock.acquire(TIMEOUT_WAKE_LOCK);
        mWakeLocks.add(wakeLock);

        // Keeps the broadcast alive after onReceive returns; finish must be called once the posted
        // work is done.
        final PendingResult result = goAsync();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onWakefulAction();
                }

                // Removed first so releaseWakeLocks cannot revisit it; the isHeld check covers a
                // lock already freed by its timeout or by unregister.
                mWakeLocks.remove(wakeLock);
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }

                result.finish();
            }
        });
    }
}
