/*
 * Decides when to ask the user for a questionnaire and posts or cancels the notification for it;
 * it also reports whether the device has a vibrator. The prompt is due once the questionnaire is
 * not yet marked as sent in SleepPartnerPrefs and more than seven days have passed since first
 * install. showNotificationForQuestionnaireIfNeeded combines that check with a consumed flag, then
 * posts the notification, sets the badge to 1 and records the post in prefs. Posting and clearing
 * use the same fixed notification ID, so clearing removes exactly what was posted.
 */
package com.velnenor.sleeppartner;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Vibrator;

import com.velnenor.sleeppartner.presenter.SleepPartnerPrefs;
import com.velnenor.sleeprec.util.DebugLog;

import java.util.concurrent.TimeUnit;

public class Util {
    /**
     * Shared by show and clear; posting again with this ID replaces the earlier notification
     * instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 3000;
    /**
     * Request code for the PendingIntent; with FLAG_UPDATE_CURRENT, repeat calls reuse one
     * PendingIntent rather than creating new ones.
     */
    private static final int REQUEST_MAIN_ACTIVITY = 10;
    /**
     * Seven days, which is 604,800,000 ms.
     */
    public static final long THRESHOLD_FOR_QUESTIONNAIRE_FROM_FIRST_INSTALL = TimeUnit.DAYS.toMillis(7);

    public static boolean isQuestionnaireNeeded(Context context) {
        boolean isNeeded = false;

        if (!SleepPartnerPrefs.hasQuestionnaireBeenSent(context)) {
            long now = System.currentTimeMillis();
            long firstInstalledTime = getFirstInstallTime(context);

            long diff = now - firstInstalledTime;

            DebugLog.d("diff:" + diff);

            // Strictly greater, so an elapsed time of exactly seven days still returns false. If
            // the install time came back as 0, diff is the whole current epoch time and passes.
            if (diff > THRESHOLD_FOR_QUESTIONNAIRE_FROM_FIRST_INSTALL) {
                isNeeded = true;
            }
        }
        return isNeeded;
    }

    /**
     * Reads firstInstallTime in epoch milliseconds for this package; it returns 0 when the package
     * is not found or the info is null.
     */
    public static long getFirstInstallTime(Context context) {
        long installTime = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (packageInfo == null) {
                return installTime;
            }
            installTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return installTime;
        }
        return installTime;
    }

    public static void showNotificationForQuestionnaireIfNeeded(Context context) {
        boolean isNeeded = isQuestionnaireNeeded(context);
        boolean isConsumed = SleepPartnerPrefs.hasQuestionnaireNotificationBeenConsumed(context);
        // Posting needs both conditions; otherwise only the two flags are logged, and nothing is
        // shown or changed.
        if (isNeeded && !isConsumed) {
            showNotificationForQuestionnaire(context);
            BadgeHelper.updateBadge(1);
            SleepPartnerPrefs.setQuestionnaireNotificationBeenHappened(context, true);
        } else {
            DebugLog.d("isNeeded=" + isNeeded + " isConsumed=" + isConsumed);
        }
    }

    /**
     * Suppresses the lint check for API-level-dependent calls in the builder chain below.
     */
    @SuppressLint("NewApi")
    public static void showNotificationForQuestionnaire(Context context) {
        DebugLog.d("");

        String title = context.getString(R.string.foreground_notification_overlay_filter_title);
        String body = context.getString(R.string.questionnaire_request);
        Intent intent = new Intent(context, TargetActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_MAIN_ACTIVITY, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        // setAutoCancel(true) removes the notification when the user taps it, and the tap opens
        // TargetActivity through the PendingIntent.
        builder = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.white_icon_01)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public static void clearNotificationForQuestionnaire(Context context) {
        DebugLog.d("");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Returns false when the vibrator service is unavailable, as well as when the device reports
     * no vibrator.
     */
    public static boolean hasVibrate(Context context) {
        boolean hasVibrator = false;
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            hasVibrator = v.hasVibrator();
        }
        return hasVibrator;
    }
}
