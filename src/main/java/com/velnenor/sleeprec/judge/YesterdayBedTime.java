/*
 * Rates the previous day's sleep as NA, GOOD, NOT_GOOD or BAD, using the sleep records whose start
 * time falls in the last 24 hours. judge() asks loadSleepRecords for those records and has
 * maxSleepingTimeRecord pick the longest one by whole minutes. It then grades that record's bed-in
 * difference against two negative minute thresholds. With no qualifying record it returns NA.
 */
package com.velnenor.sleeprec.judge;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.util.DebugLog;
import com.velnenor.sleeprec.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class YesterdayBedTime implements Judge {
    /**
     * A difference at or below -15 minutes is NOT_GOOD, and one strictly below -60 minutes is BAD.
     */
    private static final long NOT_GOOD_SLEEP_THRESHOLD_MIN = -15L;
    private static final long BAD_SLEEP_THRESHOLD_MIN = -60L;

    // context to access content resolver.
    private Context mContext;

    public YesterdayBedTime(Context context) {
        mContext = context;
    }

    @Override
    public int judge() {
        int judgment = GOOD;
        DateTime endTime = DateTime.now();
        // The window is the 24 hours up to now, not the previous calendar day.
        DateTime startTime = DateTime.now().minusDays(1);

        List<SleepRecord> records = loadSleepRecords(mContext, startTime, endTime);
        SleepRecord largestRecord = maxSleepingTimeRecord(records);
        if (largestRecord == null) {
            return NA;
        }
        // getStandardMinutes truncates toward zero, so -15 min 59 s counts as -15. Traced: -14
        // stays GOOD, -15 and -60 give NOT_GOOD, -61 gives BAD, and any positive difference stays
        // GOOD.
        long diffMin = largestRecord.getBedInDiff().getStandardMinutes();
        DebugLog.d("diffMin=" + diffMin);
        if (diffMin <= NOT_GOOD_SLEEP_THRESHOLD_MIN) {
            judgment = diffMin < BAD_SLEEP_THRESHOLD_MIN ? BAD : NOT_GOOD;
        }
        return judgment;
    }

    private static long sleepingTimeMin(SleepRecord record) {
        DateTime startDateTime = record.getStartTime();
        DateTime endDateTime = record.getEndTime();
        Duration duration = new Duration(startDateTime, endDateTime);
        return duration.getStandardMinutes();
    }

    private static SleepRecord maxSleepingTimeRecord(List<SleepRecord> records) {
        SleepRecord maxRecord = null;
        // Because the search starts at zero, a record shorter than one whole minute, or one whose
        // end is before its start, is never chosen. When two records have equal length, the
        // earlier one in the list wins, and the list is sorted by start time ascending.
        long maxLength = 0;
        for (SleepRecord record : records) {
            long length = sleepingTimeMin(record);
            if (length > maxLength) {
                maxRecord = record;
                maxLength = length;
            }
        }
        return maxRecord;
    }

    private static List<SleepRecord> loadSleepRecords(Context context, DateTime startTime, DateTime endTime) {
        ContentResolver resolver = context.getContentResolver();
        List<SleepRecord> records = new ArrayList<SleepRecord>();
        // Both bounds are converted to UTC before formatting, so the query range does not depend
        // on the device's time zone.
        String from = TimeUtils.getUtcInIso8601(startTime.withZone(DateTimeZone.UTC));
        String to = TimeUtils.getUtcInIso8601(endTime.withZone(DateTimeZone.UTC));
        Cursor c = null;
        try {
            String selection = "start_time BETWEEN ? AND ?";
            String[] selectionArgs = new String[] { from, to };
            String sortOrder = "datetime(start_time) ASC";
            c = resolver.query(SleeprecContract.Records.CONTENT_URI, null, selection, selectionArgs, sortOrder);
            // A null cursor yields an empty list, which judge() turns into NA.
            if (c == null) {
                DebugLog.d("there is no record...");
                return records;
            }
            while (c.moveToNext()) {
                SleepRecord record = SleepRecord.fromCursor(c);
                records.add(record);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return records;
    }
}
