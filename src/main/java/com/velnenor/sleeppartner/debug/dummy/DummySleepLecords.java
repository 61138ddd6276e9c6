/*
 * Builds fourteen nights of fixed sample sleep records ending last night, and can insert them
 * through the sleep-record content provider. records turns each row of a hard-coded table into a
 * SleepRecord via sleepRecord, moving a day cursor forward one day per row. importDummySleepLog
 * calls records and inserts each result.
 */
package com.velnenor.sleeppartner.debug.dummy;

import android.content.Context;

import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.provider.SleeprecContract;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DummySleepLecords {
    public static List<SleepRecord> records() {
        List<SleepRecord> records = new ArrayList<SleepRecord>();
        // The cursor starts at the last millisecond of the day fourteen days ago in the device
        // time zone. Only its date matters, since every use replaces the time of day with
        // withTime.
        DateTime time = DateTime.now(DateTimeZone.getDefault()).withTime(23, 59, 59, 999).minusDays(14);

                                             // {  j,   j,   j,   j, a,  a,  a,  a, w, w,  w,  w, snoozeCount
        int[][] dummyData = new int[][] {
                                      new int[]{ 2,   0,   0,   0, 7,  30,  0,  0, 8,  0,  0,  0, 6 },
                                      new int[]{ 2,   0,   0,   0, 7,  30,  0,  0, 8,  0,  0,  0, 6 },
                                      new int[]{ 2,   0,   0,   0, 7,  30,  0,  0, 8,  0,  0,  0, 6 },
                                      new int[]{ 2,   0,   0,   0, 7,  30,  0,  0, 7, 50,  0,  0, 6 },
                                      new int[]{ 2,   0,   0,   0, 7,  30,  0,  0, 7, 50,  0,  0, 6 },
                                      new int[]{ 1,   0,   0,   0, 7,  30,  0,  0, 7, 40,  0,  0, 6 },
                                      new int[]{ 1,   0,   0,   0, 7,  30,  0,  0, 7, 40,  0,  0, 6 },
                                      new int[]{ 1,   0,   0,   0, 7,   0,  0,  0, 7, 40,  0,  0, 6 },
                                      new int[]{ 0,   0,   0,   0, 7,   0,  0,  0, 8,  0,  0,  0, 6 },
                                      new int[]{ 0,   0,   0,   0, 7,   0,  0,  0, 8,  0,  0,  0, 6 },
                                      new int[]{23,   0,   0,   0, 7,   0,  0,  0, 8,  0,  0,  0, 6 },
                                      new int[]{23,   0,   0,   0, 7,   0,  0,  0, 7, 10,  0,  0, 6 },
                                      new int[]{22,  30,   0,   0, 7,   0,  0,  0, 7, 10,  0,  0, 6 },
                                      new int[]{22,  30,   0,   0, 7,   0,  0,  0, 7, 10,  0,  0, 6 },
        };

        // Each row is one night: indexes 0-3 give the start's hour, minute, second and
        // millisecond, 4-7 the alarm's, 8-11 the end's, and 12 the snooze count.
        for (int[] data : dummyData) {
            // A start hour above 12 stays on the cursor's day, and any other hour, including 12,
            // moves to the next day; alarm and end always fall on the next day. For the row 23:00,
            // alarm 7:00, end 8:00 on day D, the start is 23:00 on D and both others are on D+1,
            // while a start of 2:00 lands on D+1.
            records.add(sleepRecord(
                    time.plusDays(data[0] > 12 ? 0 : 1).withTime(data[0], data[1], data[2], data[3]),
                    time.plusDays(1).withTime(data[4], data[5], data[6], data[7]),
                    time.plusDays(1).withTime(data[8], data[9], data[10], data[11]),
                    data[12]));
            // Because the cursor advances after each row, the fourteenth row starts from
            // yesterday, so its alarm falls on today.
            time = time.plusDays(1);
        }
        return records;
    }

    private static SleepRecord sleepRecord(DateTime startTime, DateTime alarmTime, DateTime endTime, int snoozeCount) {
        SleepRecord record = new SleepRecord();
        record.setStartTime(startTime);
        record.setEndTime(endTime);
        record.setAlarmTime(alarmTime);
        record.setSnoozeCount(snoozeCount);
        return record;
    }

    public static void importDummySleepLog(Context context) {

        List<SleepRecord> records = DummySleepLecords.records();

        for (SleepRecord record : records) {
            context.getContentResolver().insert(SleeprecContract.Records.CONTENT_URI, record.toContentValues());
        }
    }
}
