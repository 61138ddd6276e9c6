/*
 * Runs as a foreground service that adds untouchable overlay windows: one full-screen window per
 * enabled filter, and a centred window for the message sheep. It also drives the bubble sheep,
 * which reports through StateListener. Each draw computes the time to the sleep target with
 * calcDiff, passes it to the filters and both sheep, then schedules the next draw a minute later
 * on the main looper. Other components call the static helpers, which start, stop or refresh the
 * service; sRunning keeps an update from starting a stopped overlay.
 */
package com.velnenor.sleeppartner.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.WakeappApplication;
import com.velnenor.sleeppartner.WakeappGAHelper;
import com.velnenor.sleeppartner.observer.ScreenObserver;
import com.velnenor.sleeppartner.presenter.SleepPartnerPrefs;
import com.velnenor.sleeppartner.presenter.view.overlayanime.BlueLightFilter;
import com.velnenor.sleeppartner.presenter.view.overlayanime.BubbleSheep;
import com.velnenor.sleeppartner.presenter.view.overlayanime.Filter;
import com.velnenor.sleeppartner.presenter.view.overlayanime.LuminanceFilter;
import com.velnenor.sleeppartner.presenter.view.overlayanime.MessageSheep;
import com.velnenor.sleeppartner.presenter.view.overlayanime.Timing.FixedValue;
import com.velnenor.sleeppartner.presenter.view.overlayanime.Timing.IncreaseByTime;
import com.velnenor.sleeppartner.presenter.view.overlayanime.Timing.Timing;
import com.velnenor.sleeprec.judge.YesterdayBedTime;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

import java.util.ArrayList;
import java.util.List;

/**
 * The bedtime overlay: while it runs, the blue-light and luminance filters over the screen, the
 * sheep's message and, after bedtime, the sheep bubbles, all following the time left to the sleep
 * target, redrawn every minute.
 */
public class OverlayService extends Service implements BubbleSheep.StateListener {

    /**
     * Broadcast to this app's own package when the overlay starts; ACTION_DISABLED is sent when it
     * ends.
     */
    static final String ACTION_ENABLED =
            "com.velnenor.sleeppartner.xperialabs.overlayservice.intent.action.ENABLED";
    static final String ACTION_DISABLED =
            "com.velnenor.sleeppartner.xperialabs.overlayservice.intent.action.DISABLED";
    private static final String ACTION_UPDATE =
            "com.velnenor.sleeppartner.xperialabs.overlayservice.intent.action.UPDATE";

    private static final int NOTIFICATION_ID = 2000;
    private static final long TICK_MILLIS = 60 * 1000;
    /**
     * Bound used by calcDiff to pick the day nearest to now.
     */
    private static final long HALF_DAY_MILLIS = 12 * 60 * 60 * 1000L;

    /**
     * Set in onCreate and cleared in onDestroy; volatile, so a caller on another thread sees the
     * current value.
     */
    private static volatile boolean sRunning;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Every added window, so that onDestroy can remove each one.
     */
    private final List<View> mWindows = new ArrayList<>();
    private final List<Filter> mFilters = new ArrayList<>();

    private WindowManager mWindowManager;
    private ScreenObserver mScreenObserver;
    private MessageSheep mMessageSheep;
    private BubbleSheep mBubbleSheep;
    /**
     * Turned on and off by the bubble sheep's callbacks; bubbles are not drawn until it is true.
     */
    private boolean mBubblesReady;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Periodic redraws are not forced; the sheep decide themselves whether anything
            // changes.
            draw(false);
        }
    };

    /** Starts the overlay when the user has it on. */
    public static void startIfNeeded(Context context) {
        if (SleepPartnerPrefs.isEnableOverlayFilter(context)) {
            context.startService(new Intent(context, OverlayService.class));
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, OverlayService.class));
    }

    /** Redraws a running overlay for a new sleep target. */
    public static void update(Context context) {
        updateIfNeeded(context);
    }

    /** Re-applies the filters and the sheep's settings when the overlay runs. */
    public static void updateIfNeeded(Context context) {
        // Only a running overlay gets the update, so this never starts a stopped one.
        if (sRunning) {
            context.startService(new Intent(context, OverlayService.class).setAction(ACTION_UPDATE));
        }
    }

    /**
     * The time from now to the sleep target, positive before bedtime: the target's time of day
     * on the day nearest to now, so that the hours around a target near midnight count right.
     */
    public static Duration calcDiff(Context context) {
        DateTime now = DateTime.now();
        // Read in the device's zone, so the hour and minute are local.
        DateTime target = SleepPartnerPrefs.getSleepTarget(context).withZone(DateTimeZone.getDefault());
        DateTime bedtime = now.withTime(target.getHourOfDay(), target.getMinuteOfHour(), 0, 0);
        long diff = bedtime.getMillis() - now.getMillis();
        // Example: target 23:30, now 00:30, gives same-day 23:30 at +23 h, so it moves back a day
        // to -1 h, an hour past bedtime; target 00:30, now 22:00, gives -21.5 h, so it moves on a
        // day to +2.5 h.
        if (diff > HALF_DAY_MILLIS) {
            bedtime = bedtime.minusDays(1);
        } else if (diff < -HALF_DAY_MILLIS) {
            bedtime = bedtime.plusDays(1);
        }
        return new Duration(now, bedtime);
    }

    private static Timing timing(int interval) {
        // -1 selects IncreaseByTime; any other value is a fixed interval.
        return interval == -1 ? new IncreaseByTime() : new FixedValue(interval);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = true;
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Computed once and given to both sheep.
        int judge = new YesterdayBedTime(this).judge();

        if (SleepPartnerPrefs.isEnableBlueLightCut(this)) {
            mFilters.add(new BlueLightFilter(addWindow(new View(this), true), this));
        }
        if (SleepPartnerPrefs.isEnableLuminanceCut(this)) {
            mFilters.add(new LuminanceFilter(addWindow(new View(this), true), this));
        }
        FrameLayout messageContainer = new FrameLayout(this);
        mMessageSheep = new MessageSheep(this);
        mMessageSheep.init(judge, timing(SleepPartnerPrefs.getMessageInterval(this)));
        mMessageSheep.inflate(LayoutInflater.from(this), messageContainer);
        addWindow(messageContainer, false);

        mBubbleSheep = new BubbleSheep(this, this);
        // The bubble sheep gets no window here; this service is its StateListener.
        mBubbleSheep.init(judge, timing(SleepPartnerPrefs.getBlockingInterval(this)));

        mScreenObserver = new ScreenObserver(this);
        mScreenObserver.addListener(mMessageSheep);
        mScreenObserver.addListener(mBubbleSheep);
        mScreenObserver.start();

        // Tapping the ongoing notification opens the app's launcher activity.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.white_icon_01)
                .setContentTitle(getString(R.string.foreground_notification_overlay_filter_title))
                .setContentIntent(PendingIntent.getActivity(this, 0, launch, 0))
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);

        sendBroadcast(new Intent(ACTION_ENABLED).setPackage(getPackageName()));
        WakeappGAHelper.onStartSleepSupport((WakeappApplication) getApplication());
        draw(true);
    }

    /** A window over the whole screen (the filters) or a centred one (the message), not touchable. */
    private View addWindow(View view, boolean fullScreen) {
        int size = fullScreen ? WindowManager.LayoutParams.MATCH_PARENT
                : WindowManager.LayoutParams.WRAP_CONTENT;
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY; the flags let touches and focus pass
        // to the apps below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= 26
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        mWindowManager.addView(view, params);
        mWindows.add(view);
        return view;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; only ACTION_UPDATE re-reads the settings, and a
        // plain start changes nothing.
        if (intent != null && ACTION_UPDATE.equals(intent.getAction())) {
            int judge = new YesterdayBedTime(this).judge();
            mMessageSheep.update(judge, timing(SleepPartnerPrefs.getMessageInterval(this)));
            mBubbleSheep.update(judge, timing(SleepPartnerPrefs.getBlockingInterval(this)));
            draw(true);
        }
        return START_STICKY;
    }

    private void draw(boolean force) {
        // Drops the pending tick so a forced draw leaves only one scheduled.
        mHandler.removeCallbacks(mTick);
        Duration diff = calcDiff(this);
        for (Filter filter : mFilters) {
            // Minutes to bedtime, negative after it.
            filter.updateOverlayFilter(diff.getStandardMinutes());
        }
        // A true result means the sheep showed something, which is reported to analytics.
        if (mMessageSheep.draw(force, diff)) {
            WakeappGAHelper.onMessageSheep((WakeappApplication) getApplication());
        }
        if (mBubblesReady && mBubbleSheep.updateBubble(force, diff)) {
            WakeappGAHelper.onBubbleSheep((WakeappApplication) getApplication());
        }
        mHandler.postDelayed(mTick, TICK_MILLIS);
    }

    @Override
    public void onInitialized() {
        mBubblesReady = true;
        // The callback may come after onDestroy; a stopped service does not redraw.
        if (sRunning) {
            draw(true);
        }
    }

    @Override
    public void onFinalized() {
        mBubblesReady = false;
    }

    @Override
    public void onDestroy() {
        sRunning = false;
        // The tick is stopped before the windows go, so no draw touches removed views.
        mHandler.removeCallbacks(mTick);
        mScreenObserver.stop();
        mScreenObserver.destroy();
        mBubbleSheep.dispose();
        for (View window : mWindows) {
            mWindowManager.removeView(window);
        }
        mWindows.clear();
        stopForeground(true);
        sendBroadcast(new Intent(ACTION_DISABLED).setPackage(getPackageName()));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started and stopped.
        return null;
    }
}
