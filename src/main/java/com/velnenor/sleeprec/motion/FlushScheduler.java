/*
 * Keeps a batching accelerometer's queued samples moving by repeatedly asking the MotionObserver
 * to flush. start() arms a wakeful action through WakefulFlushReceiver, and each time it fires the
 * listener flushes and calls scheduleFlush again, until stop() removes the pending action. The
 * delay is shortened while the user is present, which is tracked from screen-off and user-present
 * broadcasts. A clock, date or time-zone change forces an immediate flush and re-arm. destroy()
 * undoes the three receiver registrations made in the constructor.
 */
package com.velnenor.sleeprec.motion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.sleeprec.receiver.WakefulFlushReceiver;
import com.velnenor.sleeprec.util.DebugLog;

public class FlushScheduler {
    private Context mContext;
    private MotionObserver mMotionObserver;
    private WakefulFlushReceiver mFlushReceiver;
    /**
     * Starts true, so flushes use the short delay until the first screen-off broadcast arrives.
     */
    private boolean mUserPresent = true;
    private BroadcastReceiver mTimeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // flush the event forcibly, and reset schedule task
            mMotionObserver.flush();
            scheduleFlush();
        }
    };

    private BroadcastReceiver mUserStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                onUserPresent();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                onUserAbsent();
            }
        }

        private void onUserPresent() {
            synchronized (mUserStateLock) {
                mUserPresent = true;
            }
        }

        private void onUserAbsent() {
            synchronized (mUserStateLock) {
                mUserPresent = false;
            }
        }
    };
    /**
     * Declared after the receiver that uses it, which still works because every field initializer
     * runs before the constructor body registers any receiver.
     */
    private Object mUserStateLock = new Object();

    private WakefulFlushReceiver.WakefulActionListener mActionListener = new WakefulFlushReceiver.WakefulActionListener() {

        @Override
        public void onWakefulAction() {
            DebugLog.time("");
            mMotionObserver.flush();
            scheduleFlush();
        }

    };

    public FlushScheduler(Context context, MotionObserver observer) {
        mContext = context;
        mMotionObserver = observer;
        mFlushReceiver = new WakefulFlushReceiver(mActionListener);
        mFlushReceiver.register(mContext);
        registerUserPresentReceiver();
        registerTimeChangeReceiver();

    }

    private void registerUserPresentReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mUserStateReceiver, filter);
    }

    private void registerTimeChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mContext.registerReceiver(mTimeChangeReceiver, filter);
    }

    public void start() {
        scheduleFlush();
    }

    public void stop() {
        unscheduleFlush();
    }

    private synchronized void scheduleFlush() {
        // Nothing is armed while the observer is stopped, so a time-change broadcast after stop()
        // flushes once but does not restart the cycle.
        if (mMotionObserver.isStarted()) {
            // While the user is present, flush at the shortest interval.
            long delay = mMotionObserver.getOptimalFlushInterval();
            synchronized (mUserStateLock) {
                if (mUserPresent) {
                    delay = TrackingConfig.getMinFlushIntervalMillis();
                }
            }

            WakefulFlushReceiver.registerAction(mContext, delay);
        }
    }

    private synchronized void unscheduleFlush() {
        WakefulFlushReceiver.unregisterAction(mContext);
    }

    /**
     * Calling this twice would make unregisterReceiver throw, since Android rejects unregistering
     * a receiver that is not registered.
     */
    public synchronized void destroy() {
        stop();
        mFlushReceiver.unregister(mContext);
        mFlushReceiver.destroy();
        unregisterUserPresentReceiver();
        unregisterTimeChangeReceiver();
    }

    private void unregisterUserPresentReceiver() {
        mContext.unregisterReceiver(mUserStateReceiver);
    }

    private void unregisterTimeChangeReceiver() {
        mContext.unregisterReceiver(mTimeChangeReceiver);
    }

}
