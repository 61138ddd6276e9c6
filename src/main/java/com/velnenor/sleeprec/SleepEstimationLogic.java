/*
 * Classifies each motion sample as deep sleep, light sleep or awake by comparing its scaled
 * variance with thresholds taken from the average over the samples. The static estimate path
 * scales each entry into a BodyMotion, caps outliers when the spread is wide, recomputes the
 * average on the capped values and labels each sample. It can then relabel short deep runs that
 * sit between light or awake samples. The instance path needs calcThreshold before calcState,
 * because calcState reads the two thresholds that calcThreshold stores.
 */
package com.velnenor.sleeprec;

import com.velnenor.sleeprec.content.MotionEntries;
import com.velnenor.sleeprec.content.MotionEntry;
import com.velnenor.sleeprec.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class SleepEstimationLogic {

    /**
     * Variance of the scaled motion values above which outliers are capped at the saturation
     * limit.
     */
    private static final float VARIANCE_LIMIT_OF_SLEEP_MOTION = 10.0f;
    /**
     * Raw entry variance is multiplied by this before any comparison, so every threshold below
     * works on the scaled values.
     */
    private static final float VARIANCE_FACTOR = 1000.0f;
    /**
     * The light threshold is twice the average: samples below it are deep.
     */
    private static final float SLEEP_STATE_THREAH_FACTOR = 2.0f;
    /**
     * The saturation limit is fifteen times the average: samples above it are capped, and when
     * labelling they count as awake.
     */
    private static final float SATURATION_FACTOR = 15.0f;
    /**
     * A light or awake sample stays open for bridging through at most 29 later deep samples,
     * because the counter is set to this and drops by one per deep sample.
     */
    private static final int BRIDGE_GAP_DURATION = 30;

    /**
     * Both thresholds are set only by calcThreshold and are 0.0f until then, so calcState would
     * class any motion above zero as awake.
     */
    private float mThresholdLight;
    private float mThresholdSaturation;

    /**
     * Example: nineteen samples of 1 and one of 300 give an average of 15.95, and the variance is
     * far above 10. The limit is 239.25, so 300 is capped to that. The new average is 12.9125, the
     * light threshold is 25.825 and the saturation limit is 193.6875. The capped sample is awake
     * and the others are deep.
     */
    public static SleepState[] estimate(MotionEntries entries, boolean isEnableBridge) {
        long start = System.currentTimeMillis();
        List<BodyMotion> bodyMotionList = convertToBodyMotion(entries);
        bodyMotionList = saturateMassiveMotionIfNeeded(bodyMotionList);
        List<SleepState> states = calcSleepState(bodyMotionList);
        if(isEnableBridge) {
            states = bridgeGap(states);
        }
        // Order follows the entries, because every step keeps list order.
        SleepState[] stetsArray = states.toArray(new SleepState[0]);
        DebugLog.d("" + (System.currentTimeMillis() - start));
        return stetsArray;
    }

    /**
     * Applies the same capping as estimate, so thresholds match what estimate would compute for
     * the same entries.
     */
    public void calcThreshold(MotionEntries entries) {
        List<BodyMotion> bodyMotionList = convertToBodyMotion(entries);
        bodyMotionList = saturateMassiveMotionIfNeeded(bodyMotionList);
        float ave = calcAverage(bodyMotionList);
        mThresholdLight = ave * SLEEP_STATE_THREAH_FACTOR;
        mThresholdSaturation = calcSaturationLimit(ave);
        DebugLog.d("thresh light=" + mThresholdLight + " thresh saturation=" + mThresholdSaturation);
    }

    /**
     * The single entry is scaled but never capped, and it is judged only against the stored
     * thresholds.
     */
    public SleepState calcState(MotionEntry entry) {
        BodyMotion motion = new BodyMotion(entry.getStartTime(), entry.getEndTime(),
                entry.getVariance() * VARIANCE_FACTOR);
        DebugLog.d("motion="+ motion.motion + " VS thresh light=" + mThresholdLight + ",thresh saturation=" + mThresholdSaturation);
        return calcSleepState(motion, mThresholdLight, mThresholdSaturation);
    }

    private static List<BodyMotion> convertToBodyMotion(MotionEntries motions) {
        List<BodyMotion> bodyMotionList = new ArrayList<BodyMotion>(motions.size());
        for (MotionEntry motion: motions) {
            bodyMotionList.add(new BodyMotion(motion.getStartTime(), motion.getEndTime(),
                    motion.getVariance() * VARIANCE_FACTOR));
        }
        return bodyMotionList;
    }

    /**
     * Caps values in place and returns the same list. An empty list has variance 0, so it is left
     * as it is.
     */
    private static List<BodyMotion> saturateMassiveMotionIfNeeded(List<BodyMotion> motions) {
        float variance = calcVariance(motions);
        if (variance > VARIANCE_LIMIT_OF_SLEEP_MOTION) {
            float ave = calcAverage(motions);
            float saturationLimit = calcSaturationLimit(ave);
            for (BodyMotion motion : motions) {
                if (motion.motion > saturationLimit) {
                    DebugLog.d("saturated : " + motion.start.toString());
                    motion.motion = saturationLimit;
                }
            }
        }
        return motions;
    }

    private static float calcSaturationLimit(float average) {
        float limit = SATURATION_FACTOR * average;
        return limit;
    }

    /**
     * Returns 0 for an empty list instead of dividing by zero.
     */
    private static float calcAverage(List<BodyMotion> motions) {
        float average = 0.0f;
        float sum = 0.0f;
        float count = 0.0f;
        for (BodyMotion motion : motions) {
            sum += motion.motion;
            count++;
        }
        if (count == 0.0f) {
            DebugLog.d("no motion to calculate...");
        } else {
            average = sum / count;
        }
        return average;
    }

    /**
     * Population variance: divides by the sample count, not by one less.
     */
    private static float calcVariance(List<BodyMotion> motions) {
        float variance = 0.0f;
        float ave = calcAverage(motions);
        DebugLog.d("ave=" + ave);
        float sum = 0.0f;
        float count = 0.0f;
        for (BodyMotion motion : motions) {
            float diff = (motion.motion - ave);
            sum += diff * diff;
            count++;
        }
        if (count == 0.0f) {
            DebugLog.d("no motion to calculate");
        } else {
            variance = sum / count;
        }
        return variance;
    }

    /**
     * Thresholds are computed once from the list passed in, which estimate has already capped.
     */
    private static List<SleepState> calcSleepState(List<BodyMotion> motions) {
        float ave = calcAverage(motions);
        float thresh = ave * SLEEP_STATE_THREAH_FACTOR;
        float saturationLimit = calcSaturationLimit(ave);
        List<SleepState> states = new ArrayList<SleepState>(motions.size());
        for (BodyMotion motion : motions) {
            states.add(calcSleepState(motion, thresh, saturationLimit));
        }
        return states;
    }

    /**
     * Deep is checked first. With a positive average the light threshold lies below the limit, so
     * values equal to either bound are light. With a zero average both bounds are 0, and any
     * positive value is awake.
     */
    private static SleepState calcSleepState(BodyMotion motion, float thresh, float saturationLimit) {
        int state;
        if (motion.motion < thresh) {
            state =  SleepState.STATE_DEEP;
        } else if (motion.motion > saturationLimit) {
            state =  SleepState.STATE_AWAKE;
        } else {
            state = SleepState.STATE_LIGHT;
        }
        return new SleepState(motion.start, motion.end, state);
    }

    /**
     * Rewrites the states in place. Example: light at 5, deep at 6 through 20 and light at 21
     * leaves the counter at 15, so samples 5 through 20 become light. A run of 30 deep samples
     * drops it to 0, and nothing is filled.
     */
    private static List<SleepState> bridgeGap(List<SleepState> states) {
        int gapLifeLm = 0;
        int gapPosLm = 0;
        int size = states.size();
        for (int i = 0; i < size; i++) {
            SleepState s = states.get(i);
            if(s.getState() == SleepState.STATE_LIGHT || s.getState() == SleepState.STATE_AWAKE) {
                if(gapLifeLm > 0)  {
                    fill(states, gapPosLm, i, SleepState.STATE_LIGHT);
                }
                gapLifeLm = BRIDGE_GAP_DURATION;
                gapPosLm = i;
            } else {
                if(gapLifeLm > 0 ) {
                    gapLifeLm--;
                }
            }
        }
        return states;
    }

    /**
     * Half-open range from..to-1, and awake samples keep their state, so an awake sample that
     * starts the gap stays awake.
     */
    private static void fill(List<SleepState> states,int from, int to, int state) {
        DebugLog.d("from:" + from + " to:" + to + " state:" + state);
        for (int i = from ; i < to; i++) {
            SleepState s = states.get(i);
            if(s.getState() != SleepState.STATE_AWAKE) {
                s.setState(state);
            }
        }
    }

    /**
     * Motion is mutable because saturation overwrites it in place.
     */
    public static class BodyMotion {
        public DateTime start;
        public DateTime end;
        public float motion;

        public BodyMotion(DateTime start, DateTime end, float motion) {
            this.start = start;
            this.end = end;
            this.motion = motion;
        }
    }

    /**
     * States are mutable: bridging changes the state, and the recorder extends end times when it
     * merges runs.
     */
    public static class SleepState {
        public static final int STATE_AWAKE = 0;
        public static final int STATE_LIGHT = 1;
        public static final int STATE_DEEP  = 2;

        private DateTime mStartTime;
        private DateTime mEndTime;
        private int mState;

        public SleepState(DateTime start, DateTime end, int state) {
            mStartTime = start;
            mEndTime = end;
            mState = state;
        }

        public DateTime getStartTime() { return mStartTime; }
        public void setStartTime(DateTime start) {mStartTime = start; }
        public DateTime getEndTime() { return mEndTime; }
        public void setEndTime(DateTime end) { mEndTime = end; }
        public int getState() { return  mState; }
        public void setState(int state) { mState = state; }

        @Override
        public String toString() {
            return "SleepState{" +
                    "mStartTime=" + mStartTime +
                    ", mEndTime=" + mEndTime +
                    ", mState=" + mState +
                    '}';
        }
    }
}
