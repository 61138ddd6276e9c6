/*
 * Turns sleep records into per-day graph rows and computes bedtime and wake-time regularity
 * scores. accumulateSleepRecord converts each record into one or two LogSlot intervals.
 * accumulateLogSlot then walks those intervals and the days of the requested range in a single
 * forward pass, putting each slot into the day periods it overlaps and attaching bed and wake
 * targets through setTarget. calculateScore reads records from the sleep provider itself and
 * reduces their bed and wake times of day to standard deviations in minutes.
 */
package com.velnenor.sleeppartner.presenter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.sleeppartner.LogUtils;
import com.velnenor.sleeppartner.presenter.SleepLogTimeTableFragment.TimetableAdapter.SlotType;
import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.util.DebugLog;
import com.velnenor.sleeprec.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Hours;

public class LogGraphUtils {

    /**
     * sortedSleepRecord must be ordered by start time, because accumulateLogSlot only moves
     * forward through the slots. Records missing a start or end time are skipped. Start, end and
     * alarm times go to LogSlot as UTC strings that LogSlot later parses with its millisecond ISO
     * parser, so the two formats must match.
     */
    public static LogSlots[] accumulateSleepRecord(final List<SleepRecord> sortedSleepRecord,
                                                   final DateTime startTime, final DateTime endTime,
                                                   final LogSlots.LogSlotsParams logSlotsParams) {

        List<LogSlot> logSlotList = new ArrayList<LogSlot>();

        for (SleepRecord record : sortedSleepRecord) {

            DateTime sleepStartTime = record.getStartTime();
            DateTime wakeUpTime = record.getEndTime();

            if (sleepStartTime == null || wakeUpTime == null) {
                continue;
            }

            sleepStartTime = sleepStartTime.withZone(DateTimeZone.UTC);
            wakeUpTime = wakeUpTime.withZone(DateTimeZone.UTC);

            String sleepStartUTC = TimeUtils.getUtcInIso8601(sleepStartTime);
            String wakeUpUTC = TimeUtils.getUtcInIso8601(wakeUpTime);

            // Targets are moved to the device zone because setTarget later uses only their hour,
            // minute, second and millisecond.
            DateTime bedin = record.getTargetBedInTime();
            if (bedin != null) {
                bedin = bedin.withZone(DateTimeZone.getDefault());
            }
            DateTime wakeup = record.getTargetWakeUpTime();
            if (wakeup != null) {
                wakeup = wakeup.withZone(DateTimeZone.getDefault());
            }

            DateTime[] target = getTarget(bedin, wakeup, logSlotsParams);

            DateTime alarmTime = record.getAlarmTime();
            // Without an alarm, the whole night is one light-sleep slot. With an alarm, the night
            // is split at the alarm time into a light-sleep slot followed by an awake slot.
            if (alarmTime == null) {
                logSlotList.add(new LogSlot(sleepStartUTC, wakeUpUTC,
                            SlotType.SLEEP_LIGHT, 0, target));
            } else {
                String alarmUTC = TimeUtils.getUtcInIso8601(alarmTime.withZone(DateTimeZone.UTC));
                logSlotList.add(new LogSlot(sleepStartUTC, alarmUTC,
                            SlotType.SLEEP_LIGHT, 0, target));
                logSlotList.add(new LogSlot(alarmUTC, wakeUpUTC,
                            SlotType.SLEEP_AWAKE, 0, target));
            }
        }

        return accumulateLogSlot(logSlotList, startTime, endTime, logSlotsParams).toArray(new LogSlots[0]);
    }

    /**
     * Uses the record's pair only when both ends are present. If one end is missing, the whole
     * default pair from logSlotsParams is used rather than a mix of the two.
     */
    private static DateTime[] getTarget(final DateTime bedIn, final DateTime wakeUp,  final LogSlots.LogSlotsParams logSlotsParams) {
        DateTime[] target;
        if (bedIn != null && wakeUp != null) {
            DebugLog.d("targetbedIn:" + bedIn.withZone(DateTimeZone.getDefault()));
            DebugLog.d("targetWakeUp:" + wakeUp.withZone(DateTimeZone.getDefault()));
            target = new DateTime[]{bedIn, wakeUp};
        } else {
            target = logSlotsParams.getTargetDateTimes();
        }
        return target;
    }

    /**
     * Produces one LogSlots per local day from startTime's date to endTime's date inclusive, so a
     * Monday-to-Wednesday range gives three. logIterator is shared across days, so slots are
     * consumed in order. A slot whose start falls inside a day but which runs past that day's end
     * is left unconsumed, so the next day picks it up too.
     */
    private static List<LogSlots> accumulateLogSlot(List<LogSlot> logSlotList,
                                             DateTime startTime, DateTime endTime,
                                             LogSlots.LogSlotsParams logSlotsParams) {

        LogUtils.d("accumulateLogSlot"  + startTime.toString() + "---" + endTime.toString());

        List<LogSlots> result = new ArrayList<LogSlots>();

        for (LogSlot slot:logSlotList) {
            LogUtils.d("slot startTime" +
                            slot.getStartDateTime(DateTimeZone.getDefault()).toString());
            LogUtils.d("slot endTime" +
                            slot.getEndDateTime(DateTimeZone.getDefault()).toString());
        }

        LogUtils.d("logSlotList.size;" + logSlotList.size());

        int days = Days.daysBetween(startTime.toLocalDate(), endTime.toLocalDate()).getDays();
        int logIterator = 0;
        for (int i = 0; i < days + 1; i++) {

            //以下のslotsStartTime, slotsEndTimeはオフセット適用前のもの。
            DateTime slotsStartTime = startTime.plusDays(i).withTime(0, 0, 0, 0);
            DateTime slotsEndTime = startTime.plusDays(i).withTime(23, 59, 59, 999);

            Hours offset = Hours.hours(logSlotsParams.getOffsetHours());
            LogSlots logSlots = new LogSlots(slotsStartTime, slotsEndTime, offset);
            logSlots.setDisplayArea(logSlotsParams.getSlotStartHours(),
                                        logSlotsParams.getSlotEndHours(), offset.getHours());

            // Each day starts with the default targets. Any slot placed into the day below
            // overwrites them with its own, so the last matching slot wins.
            DateTime[] target = logSlotsParams.getTargetDateTimes();
            setTarget(logSlots, target, slotsStartTime);

            //ここから正確な表示用時刻を記述
            LogUtils.d("LogSlots:" + slotsStartTime.toString() + "---" + slotsEndTime.toString());
            // Shifting by the offset moves the day boundary. With an offset of 12, the period runs
            // from noon to 11:59:59.999 the next day, so a night from 23:00 to 07:00 lands in a
            // single row instead of two.
            slotsStartTime = slotsStartTime.plusHours(offset.getHours());
            slotsEndTime = slotsEndTime.plusHours(offset.getHours());

            LogUtils.d("day:" + i);

            LogUtils.d("slots startLocal:" + slotsStartTime.toString());
            LogUtils.d("slots endLocal:" + slotsEndTime.toString());

            LogUtils.d("logIterator:" + logIterator);

            while (logIterator < logSlotList.size()) {

                LogSlot logSlot = logSlotList.get(logIterator);

                LogUtils.d("logIterator:" + logIterator);

                LogUtils.d("slot startLocal:" +
                    logSlot.getStartDateTime(DateTimeZone.getDefault()).toString());
                LogUtils.d("slot endLocal:" +
                    logSlot.getEndDateTime(DateTimeZone.getDefault()).toString());

                LogUtils.d("slots startLocal:" + slotsStartTime.toString());
                LogUtils.d("slots endUTLocal:" + slotsEndTime.toString());

                // Comparison uses epoch millis, so the zone of each DateTime does not affect which
                // branch is taken. The branches are tested in order, and a slot touching a
                // boundary matches the earlier one: a slot ending exactly at periodStart satisfies
                // the third branch and is put rather than skipped.
                long periodStart = slotsStartTime.getMillis();
                long periodEnd = slotsEndTime.getMillis();
                long slotStart = logSlot.getStartDateTime(DateTimeZone.getDefault()).getMillis();
                long slotEnd = logSlot.getEndDateTime(DateTimeZone.getDefault()).getMillis();

                //periodにslotがすっぽりと含まれる
                if (periodStart <= slotStart && slotEnd <= periodEnd) {

                    LogUtils.d("");

                    logSlots.put(logSlot);
                    setTarget(logSlots, logSlot.getTarget(), slotsStartTime);

                    logIterator++;

                 //slotにperiodがすっぽりと含まれる
                } else if (slotStart <= periodStart && periodEnd <= slotEnd) {

                    LogUtils.d("");

                    logSlots.put(logSlot);
                    setTarget(logSlots, logSlot.getTarget(), slotsStartTime);

                    logIterator++;

                    //slotの終わりがperiodに含まれる
                } else if (slotStart <= periodStart && periodStart <= slotEnd && slotEnd <= periodEnd) {

                    LogUtils.d("");

                    logSlots.put(logSlot);
                    setTarget(logSlots, logSlot.getTarget(), slotsStartTime);

                    logIterator++;

                  //slotの初めがperiodに含まれる
                } else if (periodStart <= slotStart && slotStart <= periodEnd && periodEnd <= slotEnd) {

                    LogUtils.d("");

                    // logIterator is not advanced and the loop stops, so the next day sees this
                    // same slot first. Its target is not applied here, so this day keeps whatever
                    // targets were set before.
                    logSlots.put(logSlot);

                    break;

                  //slotがperiodより前にあるので、次のslotへ
                } else if (slotEnd <= periodStart) {

                    LogUtils.d("");

                    logIterator++;

                    //slotがperiodより後にあるので、次のperiodへ
                } else if (periodEnd <= slotStart) {

                    LogUtils.d("");

                    break;

                } else {

                    // Any slot that no earlier branch matches is logged and dropped so the loop
                    // keeps advancing.
                    LogUtils.e("Invalid logSlotList");

                    logIterator++;
                }
            }

            result.add(logSlots);

        }

        return result;
    }

    /**
     * Rebuilds the two target times on the date of slotsStartTime. An hour after 12 stays on that
     * date, while an hour from 0 to 12 moves to the next day. For a 23:00 bedtime and a 07:00 wake
     * target with a Monday start, that gives Monday 23:00 and Tuesday 07:00. Nothing changes
     * unless the start and both targets are non-null.
     */
    private static void setTarget(LogSlots logSlots, DateTime[] targets, DateTime slotsStartTime) {
        if (slotsStartTime != null
                && targets != null && targets[0] != null && targets[1] != null) {

            DateTime[] targetDateTimes = new DateTime[2];
            for (int j = 0; j < 2; j++) {
                if (targets[j].getHourOfDay() > 12) {
                    targetDateTimes[j] = slotsStartTime.withTime(
                            targets[j].getHourOfDay(),
                            targets[j].getMinuteOfHour(),
                            targets[j].getSecondOfMinute(),
                            targets[j].getMillisOfSecond());
                } else {
                    targetDateTimes[j] = slotsStartTime.plusDays(1).withTime(
                                        targets[j].getHourOfDay(),
                                        targets[j].getMinuteOfHour(),
                                        targets[j].getSecondOfMinute(),
                                        targets[j].getMillisOfSecond());
                }
                DebugLog.d("Set target:" + targetDateTimes[j]);
            }

            logSlots.setTarget(targetDateTimes);
        }
    }

    /**
     * Loads the records whose start_time lies between the two bounds, formatted as UTC strings, in
     * ascending start order. Returns {bedtime deviation, wake-time deviation}, each in whole
     * minutes.
     */
    public static int[] calculateScore(final Context context, final DateTime startTime, final DateTime endTime) {
        List<SleepRecord> sleepRecords = new ArrayList<SleepRecord>();

        String target1 = TimeUtils.getUtcInIso8601(startTime.withZone(DateTimeZone.UTC));
        String target2 = TimeUtils.getUtcInIso8601(endTime.withZone(DateTimeZone.UTC));

        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;
        try {
            final String selection = "start_time BETWEEN ? AND ?";
            final String[] selectionArgs = {target1, target2};
            String sortOrder = "datetime(start_time) ASC";

            cursor = resolver.query(SleeprecContract.Records.CONTENT_URI, null, selection, selectionArgs, sortOrder);

            // A null cursor leaves the list empty, and the finally block closes the cursor even if
            // reading a row throws.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    SleepRecord record = SleepRecord.fromCursor(cursor);
                    sleepRecords.add(record);
                }
            } else {
                LogUtils.d("there is no record...");
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ArrayList<Long> bedTimes = new ArrayList<>();
        ArrayList<Long> wakeTimes = new ArrayList<>();
        for (SleepRecord record : sleepRecords) {

            if (record.getStartTime() != null && record.getEndTime() != null) {
                DateTime bedDateTime = record.getStartTime().withZone(DateTimeZone.getDefault());
                DateTime wakeDateTime = record.getEndTime().withZone(DateTimeZone.getDefault());

                Duration duration = new Duration(bedDateTime, wakeDateTime);

                // Records shorter than one full hour are left out of both score lists.
                if (duration.getStandardHours() >= 1) {
                    long bedTime;
                    long wakeTime;

                    // bedtimes before noon count as the next day so they sort after evening bedtimes
                    if (bedDateTime.getHourOfDay() < 12) {
                        // For example, 01:00 becomes 86400 + 3600 = 90000 s and 23:00 stays at
                        // 82800 s, so the two are 2 hours apart rather than 22; their deviation is
                        // 3600 s, or 60 minutes.
                        bedTime = (86400 + bedDateTime.getMillisOfDay() / 1000);
                    } else {
                        bedTime = bedDateTime.getMillisOfDay() / 1000;
                    }

                    // Seconds since local midnight, from 0 to 86399.
                    wakeTime = wakeDateTime.getMillisOfDay() / 1000;

                    bedTimes.add(bedTime);
                    wakeTimes.add(wakeTime);
                }
            }
        }

        LogUtils.d("bedTimes:" + bedTimes);
        LogUtils.d("wakeTimes:" + wakeTimes);

        float bedTimeScore = standardDeviation(bedTimes);
        float wakeTimeScore = standardDeviation(wakeTimes);

        // The deviation in seconds is divided by 60 and cast, so 3599 s becomes 59 minutes.
        return new int[]{(int)(bedTimeScore/60.0F),
                    (int)(wakeTimeScore/60.0F)};
    }

    /**
     * Population variance: it divides by the count rather than the count minus one, and it
     * accumulates in float. An empty list gives 0/0, which is NaN in float, and the (int) cast in
     * calculateScore turns that into 0.
     */
    private static float variance(List<Long> list) {
        float var = 0;
        float avg = 0;

        for (long x : list) {
            avg += x;
        }

        avg /= list.size();

        for (long x : list) {
            var += (x - avg) * (x - avg);
        }

        return var / list.size();
    }

    private static float standardDeviation(List<Long> list) {
        return (float) Math.sqrt(variance(list));
    }
}
