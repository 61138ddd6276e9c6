/*
 * Decides how many sheep bubbles to add and which image to use, from elapsed minutes and a Timing
 * rule. Callers set the state through the constructor or setUp, then call getAddBubbleCount, which
 * returns either zero or the full getMaxNumOfSheep value. That maximum grows with elapsed minutes
 * in steps of thirty. Images are picked uniformly from nine drawables.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime.AddBubbleStrategy;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.presenter.view.overlayanime.Timing.Timing;
import com.velnenor.sleeprec.util.DebugLog;

import java.util.Random;

public class IncreaseByTime implements AddBubbleStrategy {
    private static final long ADDING_BUBBLE_PERIOD_WHEN_SCREEN_OFF = 5 * 60 * 1000; //5 min
    private static final int MAX_NUM_OF_SHEEP = 30;
    private static final int MAX_PLUS_NUM_OF_SHEEP = 5;
    private long mLastScreenOffDiffMin = 0L;
    private long mDiffMin = 0L;
    private boolean mIsForceCountDown;
    private Timing mTiming;
    private Random mRandom = new Random();

    public IncreaseByTime(boolean isForceCountDown, long diffMin,
            long lastScreenOffDiffMin, Timing timing) {
        setUp(isForceCountDown, diffMin, lastScreenOffDiffMin, timing);
    }

    public int getAddBubbleCount() {
        int ret = 0;
        DebugLog.d("diffMin=" + mDiffMin);
        // The judge argument passed to the Timing is fixed at 0 here.
        boolean isTiming = mTiming.isTiming(mDiffMin, 0);
        // In forced countdown mode the regular timing hit is ignored, and sheep are added only
        // when the computed timing falls before the last screen-off minute: lastTiming 45 with
        // screen-off 50 adds the full count.
        if (mIsForceCountDown) {
            long lastTiming = mTiming.getLastTiming(mDiffMin, 0);
            DebugLog.d("lastTiming=" + lastTiming);
            DebugLog.d("mLastScreenOffDiffMin=" + mLastScreenOffDiffMin);
            if (lastTiming < mLastScreenOffDiffMin) {
                ret = getMaxNumOfSheep();
            }
        } else if (isTiming) {
            ret = getMaxNumOfSheep();
        }
        return ret;
    }

    public int getMaxNumOfSheep() {
        // Six sheep per step: diffMin 65 gives step 3 and 18 sheep, and diffMin 150 reaches the
        // step cap of 5, giving 30.
        int ret = getPlusBubbleNum() * 6;
        if (ret > MAX_NUM_OF_SHEEP) {
            ret = MAX_NUM_OF_SHEEP;
        }
        return ret;
    }

    public int getResId() {
        return getRandomSheepResId();
    }

    protected void setUp(boolean isForceCountDown, long diffMin,
            long lastScreenOffDiffMin, Timing timing) {
        mDiffMin = diffMin;
        mIsForceCountDown = isForceCountDown;
        mLastScreenOffDiffMin = lastScreenOffDiffMin;
        mTiming = timing;
    }

    protected int getPlusBubbleNum() {
        // Uses the absolute minutes, so a negative diffMin counts like a positive one; each full
        // 30 minutes adds one step, starting at 1 for 0 to 29.
        int ret = (int) Math.abs(mDiffMin) / 30 + 1;
        if (ret > MAX_PLUS_NUM_OF_SHEEP) {
            ret = MAX_PLUS_NUM_OF_SHEEP;
        }
        return ret;
    }

    private int getRandomSheepResId() {
        int ret = R.drawable.sheep_w_01;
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
}
