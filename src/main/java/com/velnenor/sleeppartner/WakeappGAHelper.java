/*
 * Sends Google Analytics events through the application's single Tracker. Alarm actions are
 * labelled with the current HH:mm, and sheep effects with the current hour. Setting snapshots are
 * read from SleepPartnerPrefs, and each sleep record's bed and wake deviations are labelled with
 * the number of weeks since install. Clock times become minutes since midnight for the event
 * values, and a bedtime of 12:00 or earlier counts as the next day, so bedtime minus wake time
 * gives a sleep length. onCancelSnooze and onDismiss also resend the settings snapshot through
 * trackSleepSettings.
 */
package com.velnenor.sleeppartner;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velnenor.sleeppartner.presenter.SleepPartnerPrefs;
import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.util.DebugLog;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class WakeappGAHelper {

    /**
     * Delegates to the synchronized WakeappApplication.getTracker, which creates the Tracker on
     * the first call, so every event here goes through one shared instance.
     */
    public static Tracker getTracker(WakeappApplication wakeappApplication) {
        Tracker tracker = wakeappApplication.getTracker();
        return tracker;
    }


    public static void onSnooze(WakeappApplication wakeappApplication) {
        // Uses the default time zone; for example, 7:05 gives the label "07:05".
        DateTime now = DateTime.now();
        int hour = now.getHourOfDay();
        int minute = now.getMinuteOfHour();

        getTracker(wakeappApplication).send(new HitBuilders.EventBuilder()
                .setCategory("Alarm")
                .setAction("Snooze")
                .setLabel(String.format("%02d:%02d", hour, minute))
                .build());
    }

    public static void onCancelSnooze(WakeappApplication wakeappApplication) {
        DateTime now = DateTime.now();
        int hour = now.getHourOfDay();
        int minute = now.getMinuteOfHour();

        getTracker(wakeappApplication).send(new HitBuilders.EventBuilder()
                .setCategory("Alarm")
                .setAction("CancelSnooze")
                .setLabel(String.format("%02d:%02d", hour, minute))
                .build());

        // After the alarm event, the current targets are sent too, so each cancel or dismiss is
        // paired with a settings snapshot.
        trackSleepSettings(wakeappApplication);
    }

    public static void onDismiss(WakeappApplication wakeappApplication) {
        DateTime now = DateTime.now();
        int hour = now.getHourOfDay();
        int minute = now.getMinuteOfHour();

        getTracker(wakeappApplication).send(new HitBuilders.EventBuilder()
                .setCategory("Alarm")
                .setAction("Dismiss")
                .setLabel(String.format("%02d:%02d", hour, minute))
                .build());

        trackSleepSettings(wakeappApplication);
    }

    public static void trackSleepSettings(WakeappApplication wakeappApplication) {
        // sleep target in minutes; hours up to 12 are counted as the next day
        int sleepTargetHour = SleepPartnerPrefs.getSleepTargetHours(wakeappApplication.getApplicationContext(), DateTimeZone.getDefault());
        int sleepTargetMinute = SleepPartnerPrefs.getSleepTargetMinutes(wakeappApplication.getApplicationContext(), DateTimeZone.getDefault());
        long sleepTargetAsm;
        // Hours above 12 stay on the same day, while hours 0 to 12 get 1440 added: 23:30 gives
        // 1410, and 01:15 gives 75 + 1440 = 1515.
        if (12 < sleepTargetHour) {
            sleepTargetAsm = sleepTargetHour * 60 + sleepTargetMinute;
        } else {
            sleepTargetAsm = sleepTargetHour * 60 + sleepTargetMinute + 1440;
        }

        int wakeTargetHour = SleepPartnerPrefs.getWakeUpTargetHours(wakeappApplication.getApplicationContext(), DateTimeZone.getDefault());
        int wakeTargetMinute = SleepPartnerPrefs.getWakeUpTargetMinutes(wakeappApplication.getApplicationContext(), DateTimeZone.getDefault());
        // The wake time has no offset; for example, 06:30 gives 390.
        long wakeTargetAsm = wakeTargetHour * 60 + wakeTargetMinute;


        getTracker(wakeappApplication).send(new HitBuilders.EventBuilder()
                .setCategory("Setting")
                .setAction("Target Wake up")
                .setLabel(String.format("%02d:%02d", wakeTargetHour, wakeTargetMinute))
                .setValue(wakeTargetAsm) // in units of minutes
                .build());

        if (SleepPartnerPrefs.isEnableOverlayFilter(wakeappApplication.getApplicationContext())) {
            // The duration is 1440 + wake − sleep. With a 23:30 bedtime and a 06:30 wake time,
            // that is 1440 + 390 − 1410 = 420, labelled "07:00". With 01:15 and 06:30, it is 1440
            // + 390 − 1515 = 315, labelled "05:15". This event is sent only when the overlay
            // filter pref is enabled.
            long sleepingTargetAsm = 1440 + wakeTargetAsm - sleepTargetAsm;
            getTracker(wakeappApplication).send(new HitBuilders.EventBuilder()
                    .setCategory("Setting")
                    .setAction("Target Sleeping Time")
                    .setLabel(String.format("%02d:%02d", sleepingTargetAsm / 60, sleepingTargetAsm % 60))
                    .setValue(sleepingTargetAsm) // in units of minutes
                    .build());
        }

        // The label is the literal string "true" or "false".
        boolean isTTSEnabled =
                SleepPartnerPrefs.isEnableTts(wakeappApplication.getApplicationContext());
        // true or false
        getTracker(wakeappApplication).send(new HitBuilders.EventBuilder()
                .setCategory("Setting")
                .setAction("TTS")
                .setLabel(String.valueOf(isTTSEnabled))
                .build());
    }

    public static void onStartSleepSupport(WakeappApplication wakeappApplication) {
        // sleep target in minutes; hours up to 12 are counted as the next day
        int sleepTargetHour = SleepPartnerPrefs.getSleepTargetHours(wakeappApplication.getApplicationContext(), DateTimeZone.getDefault());
        int sleepTargetMinute = SleepPartnerPrefs.getSleepTargetMinutes(wakeappApplication.getApplicationContext(), DateTimeZone.getDefault());
        long sleepTargetAsm;
        // Uses the same next-day shift as trackSleepSettings. The label keeps the raw hour and
        // minute, and the value carries the shifted minutes, e.g. 00:45 becomes 1485.
        if (12 < sleepTargetHour) {
            sleepTargetAsm = sleepTargetHour * 60 + sleepTargetMinute;
        } else {
            sleepTargetAsm = sleepTargetHour * 60 + sleepTargetMinute + 1440;
        }

        getTracker(wakeappApplication).send(new HitBuilders.EventBuilder()
                .setCategory("Setting")
                .setAction("Target Sleep")
                .setLabel(String.format("%02d:%02d", sleepTargetHour, sleepTargetMinute))
                .setValue(sleepTargetAsm) // in units of minutes
                .build());

        boolean isBlueLightCutEnabled =
                SleepPartnerPrefs.isEnableBlueLightCut(wakeappApplication.getApplicationContext());
        // true or false
        getTracker(wakeappApplication).send(new HitBuilders.EventBuilder()
                .setCategory("Setting")
                .setAction("BluelightCut")
                .setLabel(String.valueOf(isBlueLightCutEnabled))
                .build());


        boolean isLuminanceCutEnabled =
                SleepPartnerPrefs.isEnableLuminanceCut(wakeappApplication.getApplicationContext());
        // true or false
        getTracker(wakeappApplication).send(new HitBuilders.EventBuilder()
                .setCategory("Setting")
                .setAction("LuminanceCut")
                .setLabel(String.valueOf(isLuminanceCutEnabled))
                .build());

        // The raw integer is sent as the label, e.g. "2", without any mapping.
        int filterType =
                SleepPartnerPrefs.getBlueLightFilterType(wakeappApplication.getApplicationContext());
        getTracker(wakeappApplication).send(new HitBuilders.EventBuilder()
                .setCategory("Setting")
                .setAction("FilterType")
                .setLabel(String.valueOf(filterType))
                .build());
    }


    public static void onMessageSheep(WakeappApplication wakeappApplication) {
        DateTime now = DateTime.now();
        // Only the hour is used, zero-padded (9 becomes "09"), so these events group by hour of
        // day.
        int hour = now.getHourOfDay();

        getTracker(wakeappApplication).send(new HitBuilders.EventBuilder()
                .setCategory("SleepEffect")
                .setAction("MessageSheep")
                .setLabel(String.format("%02d", hour))
                .build());
    }

    /**
     * Same hourly labelling as onMessageSheep, under a separate action name.
     */
    public static void onBubbleSheep(WakeappApplication wakeappApplication) {
        DateTime now = DateTime.now();
        int hour = now.getHourOfDay();

        getTracker(wakeappApplication).send(new HitBuilders.EventBuilder()
                .setCategory("SleepEffect")
                .setAction("BubbleSheep")
                .setLabel(String.format("%02d", hour))
                .build());
    }

    /**
     * Calculating the distance between actual record and target record at the insertion time.
     *
     * @param sleepRecord the new record on DB
     */
    public static void onInsertSleepLogsToDB(WakeappApplication wakeappApplication, SleepRecord sleepRecord) {
        // sanity check
        if (sleepRecord == null || sleepRecord.getTargetBedInTime() == null ||
                sleepRecord.getTargetWakeUpTime() == null) {
            // A null record or a missing target time ends the call after an error log, and no
            // events are sent.
            DebugLog.e("");
            return;
        }

        // retrieve the distance between actual and target in minutes; only negative differences are counted
        long distDefaultBedDuration = sleepRecord.getBedInDiff().getStandardMinutes();
        // Only negative differences are kept, and they are made positive; zero or positive
        // differences report 0. For example, −25 becomes 25 and +10 becomes 0.
        if (0 > distDefaultBedDuration) {
            distDefaultBedDuration = -1 * distDefaultBedDuration;
        } else {
            distDefaultBedDuration = 0;
        }
        long distDefaultWakeUpDuration = sleepRecord.getWakeUpDiff().getStandardMinutes();
        // Same rule as the bed difference, applied to the wake-up difference.
        if (0 > distDefaultWakeUpDuration) {
            distDefaultWakeUpDuration = -1 * distDefaultWakeUpDuration;
        } else {
            distDefaultWakeUpDuration = 0;
        }

        // retrieve the week of how long this app installed.
        // Note: it's counted by 0(week) based.
        long installMillis = Util.getFirstInstallTime(wakeappApplication.getApplicationContext());
        long nowMillis = System.currentTimeMillis();
        // Integer division gives a zero-based week count: 6 days gives 0, and 10 days gives 1. An
        // install time of 0 makes this the number of weeks since the epoch.
        long weekAfterInstalled = (nowMillis - installMillis) / TimeUnit.DAYS.toMillis(7);

        // Both events share the week label, and each carries its deviation in minutes as the
        // value.
        getTracker(wakeappApplication).send(new HitBuilders.EventBuilder()
                .setCategory("SleepDB")
                .setAction("Diff Bed")
                .setLabel(String.valueOf(weekAfterInstalled))
                .setValue(distDefaultBedDuration) // in units of minutes
                .build());

        getTracker(wakeappApplication).send(new HitBuilders.EventBuilder()
                .setCategory("SleepDB")
                .setAction("Diff Wakeup")
                .setLabel(String.valueOf(weekAfterInstalled))
                .setValue(distDefaultWakeUpDuration) // in units of minutes
                .build());
    }
}
