/*
 * Builds on the judge-scaled sheep count of its parent by also picking the sheep image from the
 * judge: good or unrated logs draw from a nine-image set, weaker judges from three-image sets.
 * Count and timing logic are inherited unchanged, and only getResId differs. Each call draws a
 * fresh random number, so consecutive calls can return different images.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime.AddBubbleStrategy;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.presenter.view.overlayanime.Timing.Timing;
import com.velnenor.sleeprec.judge.Judge;

import java.util.Random;

public class ChangeByLogAndIncreaseByTime extends IncreaseByTimeAndLog {
    /**
     * Judge used only for the image choice; both the constructor and setUp set it.
     */
    int mJudge;
    private Random mRandom = new Random();

    public ChangeByLogAndIncreaseByTime(boolean isForceCountDown, long diffMin,
            long lastScreenOffDiffMin, int judge, Timing timing) {
        super(isForceCountDown, diffMin, lastScreenOffDiffMin, judge, timing);
        mJudge = judge;
    }

    /**
     * Updates the timing inputs and the image judge but does not recompute the stored sheep
     * maximum, which stays as last computed by updateMaxNumOfSheep.
     */
    public void setUp(boolean isForceCountDown, long diffMin, long lastScreenOffDiffMin,
            int judge, Timing timing) {
        super.setUp(isForceCountDown, diffMin, lastScreenOffDiffMin, timing);
        mJudge = judge;
    }

    public int getResId() {
        return getSheepResId();
    }

    private int getSheepResId() {
        int ret = 0;
        // NA and GOOD share the nine-image set; a value that is no judge always gives
        // sheep_w_01.
        switch (mJudge) {
            case Judge.NA:
            case Judge.GOOD:
                ret = goodSheep();
                break;
            case Judge.NOT_GOOD:
                ret = notGoodSheep();
                break;
            case Judge.BAD:
                ret = badSheep();
                break;
            default:
                ret = R.drawable.sheep_w_01;
        }
        return ret;
    }
    
    private int goodSheep() {
        int ret = R.drawable.sheep_w_01;
        // Every value 0 to 8 has a case, so the initial assignment is always overwritten and each
        // image has a 1-in-9 chance.
        int ram = mRandom.nextInt(9);
        switch (ram) {
            case 0:
                ret = R.drawable.sheep_p_01;
                break;
            case 1:
                ret = R.drawable.sheep_p_02;
                break;
            case 2:
                ret = R.drawable.sheep_p_03;
                break;
            case 3:
                ret = R.drawable.sheep_w_01;
                break;
            case 4:
                ret = R.drawable.sheep_w_02;
                break;
            case 5:
                ret = R.drawable.sheep_w_03;
                break;
            case 6:
                ret = R.drawable.sheep_y_01;
                break;
            case 7:
                ret = R.drawable.sheep_y_02;
                break;
            case 8:
                ret = R.drawable.sheep_y_03;
                break;
        }
        return ret;
    }
    
    private int notGoodSheep() {
        int ret = R.drawable.sheep_w_05;
        // Three equally likely "05" variants; each outcome of nextInt(3) is covered.
        int ram = mRandom.nextInt(3);
        switch (ram) {
            case 0:
                ret = R.drawable.sheep_p_05;
                break;
            case 1:
                ret = R.drawable.sheep_w_05;
                break;
            case 2:
                ret = R.drawable.sheep_y_05;
                break;
        }
        return ret;
    }

    private int badSheep() {
        int ret = R.drawable.sheep_w_06;
        // Same pattern with the "06" variants, one third each.
        int ram = mRandom.nextInt(3);
        switch (ram) {
            case 0:
                ret = R.drawable.sheep_p_06;
                break;
            case 1:
                ret = R.drawable.sheep_w_06;
                break;
            case 2:
                ret = R.drawable.sheep_y_06;
                break;
        }
        return ret;
    }
}
