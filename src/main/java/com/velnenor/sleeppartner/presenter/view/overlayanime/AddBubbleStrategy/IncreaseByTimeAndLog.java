package com.velnenor.sleeppartner.presenter.view.overlayanime.AddBubbleStrategy;

import com.velnenor.sleeppartner.presenter.view.overlayanime.Timing.Timing;
import com.velnenor.sleeprec.util.DebugLog;

/**
 * The batch size scales with the judge instead of a fixed six per step, and the result is cached.
 */
public class IncreaseByTimeAndLog extends IncreaseByTime {
    /**
     * This stays -1 until updateMaxNumOfSheep runs. The constructor runs it once.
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

    /**
     * Call this after setUp for a new diffMin or judge to change the cap, because getMaxNumOfSheep
     * returns the cached value.
     */
    public void updateMaxNumOfSheep() {
        mMaxNumOfSheep = _getMaxNumOfSheep();
    }

    public int getMaxNumOfSheep() {
        return mMaxNumOfSheep;
    }

    private int _getMaxNumOfSheep() {
        // Judge 1 gives 1 sheep per step and judge 3 gives 6; everything else gives 3. For
        // example, diffMin 65 with judge 3 gives 3 * 6 = 18.
        int scale = 3;
        if (mJudge == 1) {
            scale = 1;
        } else if (mJudge == 2) {
            scale = 3;
        } else if (mJudge == 3) {
            scale = 6;
        }
        DebugLog.d("judge=" + mJudge + " scale=" + scale);
        return getPlusBubbleNum() * scale;
    }
}
