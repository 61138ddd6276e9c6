/*
 * Turns newest-first use events into sleep intervals. An alarm dismissal or snooze cancellation
 * marks a wake-up, and the scan then moves back in time to the nearest user-present or power
 * event. If a screen-off follows that event before any screen-on or wake-up, the screen-off
 * becomes the sleep start instead. A pair is kept only when it spans more than three and fewer
 * than twenty-four whole hours.
 */
package com.velnenor.sleeprec.classifier;

import android.util.Pair;

import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.content.UseHistory;
import com.velnenor.sleeprec.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class InactiveBasedClassifier implements Classifier {

    // Minimum time to recognize as "sleep"
    private static final int MIN_SLEEP_HOUR = 3;
    // Maximum time to recognize as "sleep"
    private static final int MAX_SLEEP_HOUR = 24;

    /**
     * classify sleeping data.
     * @param sortedDescData which is sorted desc order by time.
     */
    @Override
    public List<SleepRecord> classify(List<UseHistory> sortedDescData) {

        DebugLog.d("classify size:" + sortedDescData.size());

        // Holds pairs of sleep start and wake-up, filled from the newest wake-up first.
        List<Pair<UseHistory, UseHistory>> recs = new ArrayList<Pair<UseHistory, UseHistory>>();

        for (int i = 0; i < sortedDescData.size(); i++) {
            UseHistory uh = sortedDescData.get(i);
            // Search "wakeup" data
            if (!isWakeUp(uh.getType()))
                continue;
            UseHistory wakeUpData = uh;

            // Search sleeping data before wakeup time
            while (++i < sortedDescData.size()) {
                // The inner loop advances the shared index i, so the outer loop skips every event
                // consumed here, including other wake-ups.
                uh = sortedDescData.get(i);
                if (!isActive(uh.getType()))
                    continue;
                UseHistory sleepData = uh;
                // The search starts at i, which is an active event, so in effect it begins at the
                // next newer event.
                UseHistory inactiveData = searchScreenOff(i, sortedDescData);
                if (inactiveData != null)
                    sleepData = inactiveData;
                // Whole hours, truncated, so 23:10 to 02:50 gives 3 and fails the check, and the
                // scan moves on to older active events.
                long sleepTime = diffHour(sleepData, wakeUpData);
                if (sleepTime > MIN_SLEEP_HOUR) {
                    if (sleepTime < MAX_SLEEP_HOUR)
                        recs.add(new Pair<UseHistory, UseHistory>(sleepData, wakeUpData));
                    // Once the gap exceeds three hours the search stops whether or not the pair
                    // was kept, so a gap of 24 hours or more drops this wake-up.
                    break;
                }
            }
        }
        return convertToSleepRecord(recs);
    }

    private static boolean isWakeUp(int type) {
        return type == UseHistory.Type.ACTION_DISMISS_ALRAM
                || type == UseHistory.Type.ACTION_CANCEL_SNOOZE;
    }

    private static boolean isActive(int type) {
        return type == UseHistory.Type.ACTION_USER_PRESENT
                || type == UseHistory.Type.ACTION_POWER_CONNECTED
                || type == UseHistory.Type.ACTION_POWER_DISCONNECTED;
    }

    private static UseHistory searchScreenOff(int i, List<UseHistory> sortedDescData) {
        UseHistory inactiveData = null;
        // Walks toward newer events and returns the first screen-off, or null if a screen-on or
        // wake-up comes first.
        for (int j = i; j >= 0; j--) {
            UseHistory uh = sortedDescData.get(j);
            if (uh.getType() == UseHistory.Type.ACTION_SCREEN_OFF) {
                inactiveData = uh;
                break;
            } else if (uh.getType() == UseHistory.Type.ACTION_SCREEN_ON
                       || isWakeUp(uh.getType())) {
                break;
            }
        }
        return inactiveData;
    }

    private static List<SleepRecord> convertToSleepRecord(
            List<Pair<UseHistory, UseHistory>> recs) {
        List<SleepRecord> ret = new ArrayList<SleepRecord>();
        for (Pair<UseHistory, UseHistory> p : recs) {
            SleepRecord r = new SleepRecord();
            r.setStartTime(p.first.getTimeStamp());
            r.setEndTime(p.second.getTimeStamp());
            ret.add(r);
        }
        return ret;
    }

    private static long diffHour(UseHistory u1, UseHistory u2) {
        return diffHour(u1.getTimeStamp(), u2.getTimeStamp());
    }

    private static long diffHour(DateTime d1, DateTime d2) {
        Duration duration = new Duration(d1, d2);
        // Truncates toward zero, so 3h59m counts as 3.
        return duration.getStandardHours();
    }
}
