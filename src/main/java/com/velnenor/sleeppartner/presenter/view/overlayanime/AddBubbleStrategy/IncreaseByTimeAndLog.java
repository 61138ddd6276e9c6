/*
 * Keeps the parent's timing test but caches a sheep maximum scaled by the sleep judge instead of
 * the fixed six per step. The constructor fills the cache, and only updateMaxNumOfSheep refreshes
 * it, so after setUp callers must call it for new minutes or a new judge to take effect.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime.AddBubbleStrategy;

import com.velnenor.sleeppartner.presenter.view.overlayanime.Timing.Timing;
import com.velnenor.sleeprec.judge.Judge;
import com.velnenor.sleeprec.util.DebugLog;

public class IncreaseByTimeAndLog extends IncreaseByTime {
    /**
     * Stays -1 until updateMaxNumOfSheep runs; the constructor runs it, so a built instance does
     * not return -1.
     */
    int mMaxNumOfSheep = -1;
    int mJudge;

    public IncreaseByTimeAndLog(boolean isForceCountDown, long diffMin,
            long lastScreenOffTime, int judge, Timing timing) {
        super(isForceCountDown, diffMin, lastScreenOffTime, timing);
        this.mJudge = judge;
        updateMaxNumOfSheep();
    }

    public void setUp(boolean isForceCountDown, long diffMin,
            long lastScreenOffTime, int judge, Timing timing) {
        super.setUp(isForceCountDown, diffMin, lastScreenOffTime, timing);
        this.mJudge = judge;
    }

    public void updateMaxNumOfSheep() {
        mMaxNumOfSheep = _getMaxNumOfSheep();
    }

    /**
     * Returns the cache, which the inherited getAddBubbleCount also uses.
     */
    public int getMaxNumOfSheep() {
        return mMaxNumOfSheep;
    }

    private int _getMaxNumOfSheep() {
        // GOOD gives 1 sheep per step and BAD gives 6; everything else gives 3. For example,
        // diffMin 65 with BAD gives 3 * 6 = 18.
        int scale = 3;
        if (mJudge == Judge.GOOD) {
            scale = 1;
        } else if (mJudge == Judge.NOT_GOOD) {
            scale = 3;
        } else if (mJudge == Judge.BAD) {
            scale = 6;
        }
        DebugLog.d("judge=" + mJudge + " scale=" + scale);
        return getPlusBubbleNum() * scale;
    }
}
