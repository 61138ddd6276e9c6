/*
 * A Timing whose minute interval shrinks as diffMin falls and varies with a numeric judge; a
 * diffMin outside 1 to 180 gets no interval.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime.Timing;

import com.velnenor.sleeprec.util.DebugLog;

/* The interval between timings depends on the range of diffMin and on the judge.
 */
public class IncreaseByTime implements Timing {
    
    public boolean isTiming(long diffMin, int judge) {
        boolean ret = false;
        DebugLog.d("diffMin:" + diffMin);
        long interval = getInterval(diffMin, judge);
        // getInterval returns -1 outside its ranges and never 0, so the remainder below cannot
        // divide by zero.
        if (interval >= 0) {
            long mod = diffMin % interval;
            if (mod == 0) {
                ret = true;
            }
        }
        return ret;
    }

    public long getLastTiming(long diffMin, int judge) {
        DebugLog.d("diffMin:" + diffMin);
        long interval = getInterval(diffMin, judge);
        // This path has no range check: outside 1 to 180 the interval is -1, so diffMin 200 gives
        // 199. Inside the range, diffMin 100 with judge 2 uses 15 and gives 90 + 15 = 105.
        long mod = diffMin % interval;
        long ret = diffMin - mod;
        if (diffMin > 0) {
            ret += interval;
        }
        return ret;
    }

    private long getInterval(long diffMin, int judge) {
        long interval = -1L;
        if (120L < diffMin && diffMin <= 180L) {
            DebugLog.d("timing phase 1");
            // Judges are compared as the literal numbers 1, 2 and 3; any other value takes the
            // 30-minute default.
            if (judge == 1) {
                interval = 60L;
            } else if (judge == 2) {
                interval = 30L;
            } else if (judge == 3) {
                interval = 15L;
            } else {
                interval = 30L;
            }
        } else if (60L < diffMin && diffMin <= 120L) {
            DebugLog.d("timing phase 2");
            if (judge == 1) {
                interval = 30L;
            } else {//other cases
                interval = 15L;
            }
        } else if (0L < diffMin && diffMin <= 60L) {
            DebugLog.d("timing phase 3");
            if (judge == 1) {
                interval = 30L;
            } else {//other cases
                interval = 10L;
            }
        }
        return interval;
    }
}
