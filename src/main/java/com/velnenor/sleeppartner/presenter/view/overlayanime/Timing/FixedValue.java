/*
 * A Timing with a constant minute interval that ignores the judge; an interval of zero turns it
 * off.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime.Timing;

import com.velnenor.sleeprec.util.DebugLog;

public class FixedValue implements Timing {
    private long mInterval;
    
    public FixedValue(int interval) {
        mInterval = interval;
    }
    
    public boolean isTiming(long diffMin, int judge) {
        boolean ret = false;
        DebugLog.d("diffMin=" + diffMin);
        if (mInterval != 0L) {
            // Java's remainder keeps the sign, so negative multiples such as -30 with interval 15
            // also count.
            long mod = diffMin % mInterval;
            if (mod == 0) {
                ret = true;
            }
        }
        return ret;
    }

    public long getLastTiming(long diffMin, int judge) {
        long ret = 0;
        if (mInterval == 0L) {
            ret = -1L;
        } else {
            long mod = diffMin % mInterval;
            // For positive diffMin this gives the next multiple above it: interval 15 and diffMin
            // 40 give 30 + 15 = 45.
            ret = diffMin - mod;
            if (diffMin > 0) {
                ret += mInterval;
            }
        }
        return ret;
    }
}
