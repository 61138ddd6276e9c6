package com.velnenor.sleeprec;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velnenor.sleeprec.motion.MotionTracker;
import com.velnenor.sleeprec.ui.SleeprecActivity;
import com.velnenor.sleeprec.util.DebugLog;
import com.velnenor.sleeprec.util.TimeValidator;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

import org.joda.time.DateTime;

/**
 * A background service that records the user's sleep by tracking motion
 * while it runs as a foreground service.
 *
 * This service can be controlled by using the following methods:
 * - {@link #start(Context)}
 * - {@link #logSnooze(Context)}
 * - {@link #stop(Context)}
 * - {@link #startNotifyOnLightSleep(Context, int, byte[])}
 *
 * Call {@link #start(Context)} to start the record process.
 * Call {@link #startNotifyOnLightSleep(Context, int, byte[])} to observe for
 * a light sleep phase within the given window. If the recording hasn't been
 * started, the notify broadcast is scheduled at the end of the window instead.
 *
 * Call {@link #logSnooze(Context)} to mark that the alarm should be
 * interpreted as snooze.
 *
 * Call {@link #stop(Context)} to stop the recording and the service.
 */
public class SleeprecService extends Service {

    public static class Intents {

        /**
         * Send this intent to start the service.
         */
        public static final String ACTION_START = "com.velnenor.sleeprec.intent.action.START";

        /**
         * Send this intent to stop the service.
         */
        public static final String ACTION_STOP = "com.velnenor.sleeprec.intent.action.STOP";

        /**
         * Use this intent to call LightSleepNotifier.
         */
        public static final String ACTION_NOTIFY_WHEN_LIGHT_SLEEP = "com.velnenor.sleeprec.intent.action.ACTION_NOTIFY_WHEN_LIGHT_SLEEP";

        /**
         * Send this intent to log that the user has pressed the snooze button.
         */
        public static final String ACTION_LOG_SNOOZE = "com.velnenor.sleeprec.intent.action.ACTION_LOG_SNOOZE";

        /**
         * A window size in minutes to observe for a light sleep
         */
        public static final String EXTRA_WINDOW_SIZE = "com.velnenor.sleeprec.intent.extra.window_size";
        /**
         * A binary raw data
         */
        public static final String EXTRA_RAW_DATA = "com.velnenor.sleeprec.intent.extra.raw_data";
        /**
         * An ID to indicate record data
         */
        public static final String EXTRA_RECORD_ID = "com.velnenor.sleeprec.intent.extra.record_id";

        private Intents() {
        }
    }

    /**
     * Captured once when the class loads, before onCreate installs its own handler. The
     * replacement forwards to this one, so reading it after the replacement would make the handler
     * call itself.
     */
    private static final Thread.UncaughtExceptionHandler sUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    private Context mContext;
    private Settings mSettings;
    private ServiceStateHandler mStateHandler;
    private SleepRecorder mSleepRecorder;
    private MotionTracker mMotionTracker;
    private TimeValidator mTimeValidator;
    private LightSleepNotifier mLightSleepNotifier;

    /**
     * Starts the service explicitly.
     *
     * @param context The context to be used to start the service.
     */
    public static void start(Context context) {
        DebugLog.d("");
        Intent intent = new Intent(context, SleeprecService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(Intents.ACTION_START);
        context.startService(intent);
    }

    /**
     * Asks the service to observe for a light sleep within the given window.
     * @param context The context to be used to start the service.
     * @param windowInMin The duration to wait until the alarm is fired at a light sleep.
     * @param rawData Raw data passed along with the notification, may be null.
     */
    public static void startNotifyOnLightSleep(Context context, int windowInMin, byte[] rawData) {
        DebugLog.d("");
        Intent intent = new Intent(context, SleeprecService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(Intents.ACTION_NOTIFY_WHEN_LIGHT_SLEEP);
        intent.putExtra(Intents.EXTRA_WINDOW_SIZE, windowInMin);
        // The raw data extra is added only when it is non-null. When it is absent, the service
        // reads null.
        if (rawData != null) {
            intent.putExtra(Intents.EXTRA_RAW_DATA, rawData);
        }
        context.startService(intent);
    }

    /**
     * Handles the snooze logged time
     * @param context The context to be used to start the service.
     */
    public static void logSnooze(Context context) {
        DebugLog.d("");
        Intent intent = new Intent(context, SleeprecService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(Intents.ACTION_LOG_SNOOZE);
        context.startService(intent);
    }

    /**
     * Stops the service explicitly.
     * @param context The context to be used to start the service.
     */
    public static void stop(Context context) {
        DebugLog.d("");
        Intent intent = new Intent(context, SleeprecService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(Intents.ACTION_STOP);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        DebugLog.d("");
        // The shutdown receiver is registered and unregistered on this same context, so the two
        // calls match.
        mContext = getApplicationContext();
        mSettings = Settings.getInstance(mContext);
        mStateHandler = new ServiceStateHandler(this);
        mMotionTracker = new MotionTracker(mContext);
        mSleepRecorder = SleepRecorder.getInstance(mContext);
        mMotionTracker.addTrackerListener(mSleepRecorder);
        mTimeValidator = new TimeValidator(mContext);
        mTimeValidator.addTimeChangeListener(mTimeChangeListener);
        mLightSleepNotifier = new LightSleepNotifier(mContext);

        registerShutdownReceiver();

        // When an exception is thrown
        // update settings, stop motion tracker, and stop notify on lightsleep
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Stops tracking, stops observing and clears the enabled flag before passing the
                // crash on, because on Android the default handler usually ends the process.
                mMotionTracker.stop();
                mLightSleepNotifier.stopObserve();
                mSettings.setServiceEnabled(false);
                sUncaughtExceptionHandler.uncaughtException(thread,ex);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is rejected, so the service can be controlled only through start intents.
        throw new UnsupportedOperationException("This service cannot be bound");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like ACTION_START.
        if(intent != null){
            handleIntent(intent);
        }else{
            mStateHandler.startService(null);
        }
        // If the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (Intents.ACTION_START.equals(action)) {
            mStateHandler.startService(intent);
        } else if (Intents.ACTION_STOP.equals(action)) {
            mStateHandler.stopService();
        } else if (Intents.ACTION_LOG_SNOOZE.equals(action)) {
            mStateHandler.logSnooze();
        } else if (Intents.ACTION_NOTIFY_WHEN_LIGHT_SLEEP.equals(action)) {
            // Without a window extra the window is 0, so the expire time is the current time.
            final int window = intent.getIntExtra(Intents.EXTRA_WINDOW_SIZE, 0);
            final byte[] rawdata = intent.getByteArrayExtra(Intents.EXTRA_RAW_DATA);
            mStateHandler.startSleepMonitorig(window, rawdata);
        } else {
            // This is thrown on the main thread, so it reaches the handler set in onCreate, which
            // stops tracking and clears the enabled flag before the crash goes on.
            throw new IllegalArgumentException("Action not supported");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        DebugLog.d("");
        // Listeners are removed before their owners are destroyed. The receiver registered in
        // onCreate is released here.
        mMotionTracker.removeTrackerListener(mSleepRecorder);
        mMotionTracker.destroy();
        mTimeValidator.removeTimeChangeListener(mTimeChangeListener);
        mTimeValidator.destroy();
        mLightSleepNotifier.stopObserve();
        unregisterShutdownReceiver();
        Thread.setDefaultUncaughtExceptionHandler(sUncaughtExceptionHandler);
    }

    private void registerShutdownReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        mContext.registerReceiver(mShutdownReceiver, filter);
    }

    private void unregisterShutdownReceiver() {
        mContext.unregisterReceiver(mShutdownReceiver);
    }

    private void onServiceInForeground() {
        mSettings.setServiceEnabled(true);
        mMotionTracker.start();
        mTimeValidator.start();
    }

    /**
     * stopSelf comes last, after every component has been stopped. onDestroy then releases them.
     */
    private void onServiceInBackground() {
        mSettings.setServiceEnabled(false);
        mMotionTracker.stop();
        mTimeValidator.stop();
        mLightSleepNotifier.stopObserve();
        stopSelf();
    }

    private void logSnooze() {
        mSleepRecorder.onSnooze(DateTime.now());
    }

    private void startSleepMonitoring(int windowInMin, byte[] rawdata) {
        DebugLog.d("");

        // 60L makes the arithmetic long, so large windows do not overflow int. For example, 30
        // minutes gives 60 * 30 * 1000 = 1,800,000 ms. A window of 0 gives an expire time of now.
        long windowInMsec = 60L * windowInMin * 1000L;
        long expireTime = System.currentTimeMillis() + windowInMsec;

        // With a recording running, the notifier watches the current record until expireTime.
        // Otherwise a wakeup alarm broadcasts the same action to this app at expireTime, carrying
        // only the raw data.
        if(mSleepRecorder.isRunning()) {
            mLightSleepNotifier.startObserve(mSleepRecorder.getCurrentRecordId(), expireTime, rawdata);
        } else {
            DebugLog.d("SleepRecorder hasn't been started. " +
                    "so, invoke broardcast forcibly on original time=>" + new SimpleDateFormat().
                    format(expireTime)
            );
            final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(Intents.ACTION_NOTIFY_WHEN_LIGHT_SLEEP);
            intent.setPackage(getPackageName());
            intent.putExtra(Intents.EXTRA_RAW_DATA, rawdata);
            // Request code 0 with FLAG_UPDATE_CURRENT yields an equal PendingIntent on every call,
            // so a later call replaces the pending alarm and its extras.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                    0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP,
                    expireTime,
                    pendingIntent
            );
        }
    }

    /**
     * On shutdown, the enabled flag is cleared and tracking and observing stop. The service itself
     * is not stopped here.
     */
    private final BroadcastReceiver mShutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSettings.setServiceEnabled(false);
            if(mMotionTracker!=null) {
                mMotionTracker.stop();
            }
            mLightSleepNotifier.stopObserve();
        }
    };

    private final TimeValidator.TimeChangeListener mTimeChangeListener = new TimeValidator.TimeChangeListener () {
        @Override
        public void onTimeChanged(long changeMillis) {
            DebugLog.d(""+changeMillis);
        }
    };

    /**
     * Created in onCreate on the main thread, so all requests run one at a time on the main
     * looper, in the order they were sent. The service is held weakly, and a message that arrives
     * after the service is collected is dropped.
     */
    private static final class ServiceStateHandler extends Handler {

        private static final int MSG_START = 1;
        private static final int MSG_STOP = 2;
        private static final int MSG_START_MONITORING = 3;
        private static final int MSG_LOG_SNOOZE = 4;

        private static final int REQUEST_MAIN_ACTIVITY = 1;

        private static final int NOTIFICATION_ID = 1000;

        private WeakReference<SleeprecService> mService;
        private boolean mForeground = false;

        public ServiceStateHandler(SleeprecService service) {
            mService = new WeakReference<SleeprecService>(service);
        }

        /**
         * The intent is ignored. Every start request is the same.
         */
        public void startService(Intent intent) {
            Message msg = obtainMessage();
            msg.what = MSG_START;
            msg.obj = null;
            sendMessage(msg);
        }

        public void stopService() {
            Message msg = obtainMessage();
            msg.what = MSG_STOP;
            sendMessage(msg);
        }

        public void logSnooze() {
            Message msg = obtainMessage();
            msg.what = MSG_LOG_SNOOZE;
            sendMessage(msg);
        }

        public void startSleepMonitorig(int windowInMin, byte[] rawdata) {
            Message msg = obtainMessage();
            msg.what = MSG_START_MONITORING;
            msg.arg1 = windowInMin;
            if(rawdata != null) {
                msg.obj = rawdata;
            } else {
                msg.obj = null;
            }
            sendMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    startForeground();
                    break;
                case MSG_STOP:
                    stopForeground();
                    break;
                case MSG_START_MONITORING:
                    // Uses the same lock as the synchronized methods below.
                    synchronized (this) {
                        final SleeprecService service = mService.get();
                        if (service != null) {
                            service.startSleepMonitoring(msg.arg1, (byte[])msg.obj);
                            // Releases the raw data once it has been handed to the service.
                            msg.obj = null;
                        }
                    }
                    break;
                case MSG_LOG_SNOOZE:
                    logSnoozeAtForeground();
                    break;
                default:
                    throw new IllegalArgumentException("Invalid message");
            }
        }

        public synchronized boolean isForeground() {
            return mForeground;
        }

        private Notification mNotification;
        /**
         * Calling this again while in the foreground only logs. mForeground becomes true only when
         * the service still exists.
         */
        private synchronized void startForeground() {
            DebugLog.d("");
            if (mForeground) {
                DebugLog.d("Service is already running as the foreground service");
                return;
            }

            SleeprecService service = mService.get();

            if (service != null) {
                Context context = service.getApplicationContext();
                String title = context.getString(R.string.foreground_notification_title);

                Intent intent = new Intent(context, SleeprecActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_MAIN_ACTIVITY, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder builder = new Notification.Builder(context)
                        .setContentIntent(pendingIntent)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setSmallIcon(R.drawable.ic_sleep_white_24dp)
                        .setContentTitle(title);

                mNotification = builder.build();
                // The notification must be posted before the components start, so that tracking
                // runs only while the service is in the foreground.
                service.startForeground(NOTIFICATION_ID, mNotification);
                mForeground = true;
                service.onServiceInForeground();
            }
        }

        private synchronized void stopForeground() {
            DebugLog.d("");
            if (!mForeground) {
                DebugLog.d("Service is not running as the foreground service");
                return;
            }

            SleeprecService service = mService.get();
            if (service != null) {
                // true removes the notification. onServiceInBackground then stops the components
                // and calls stopSelf.
                service.stopForeground(true);
                mForeground = false;
                service.onServiceInBackground();
            }
        }

        private synchronized void logSnoozeAtForeground() {
            DebugLog.d("");
            // A snooze is recorded only during a foreground recording. Otherwise it is dropped.
            if (!mForeground) {
                DebugLog.d("Service is not running as the foreground service");
                return;
            }

            SleeprecService service = mService.get();
            if (service != null) {
                service.logSnooze();
            }
        }

    }

}
