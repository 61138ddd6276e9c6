package com.velnenor.sleeppartner.presenter;

import android.util.SparseArray;

import com.velnenor.sleeppartner.LogUtils;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Hours;

/**
 * Manage LogSlot on specific area.
 */
public class LogSlots {

    /**
     * Oneday minutes.
     */
    private static final int SLOT_ONE_DAY_COUNT = 24 * 60;

    /**
     * Default Slot count
     */
    private static final int DEFAULT_SLOT_COUNT = SLOT_ONE_DAY_COUNT;

    /**
     * The number of hours shown, set by setDisplayArea. mSlotCount is derived from it.
     */
    private int mDisplayArea;

    private int mOffsetHours;

    private int mStartHour;

    /**
     * One slot per minute. The default of 1440 covers a whole day until setDisplayArea narrows it.
     */
    private int mSlotCount = DEFAULT_SLOT_COUNT;

    private int mOffset;

    /**
     * Maps a slot index to the log covering that minute. Only filled slots are stored, and a later
     * put on the same index replaces the earlier log.
     */
    private SparseArray<LogSlot> mLogs = new SparseArray<LogSlot>();

    private DateTime mSlotStart;

    private DateTime mSlotEnd;

    private DateTime[] mTargetDateTimes;

    /**
     * Constructor
     * 
     * @param slotStart start date
     * @param slotEnd end date
     * @param offset slot offset
     */
    public LogSlots(DateTime slotStart, DateTime slotEnd, Hours offset) {
        // slotStart and slotEnd are stored as given. setDisplayArea later moves both, so it must
        // run before put, remove or getTargetLinePosition rely on the display window.
        mSlotStart = slotStart;
        mSlotEnd = slotEnd;
        // The offset is kept in minutes because slots are minutes. For example, Hours.hours(3)
        // gives 180.
        mOffset = offset.toStandardMinutes().getMinutes();
    }

    /**
     * Set display slot area.
     * 
     * @param startHour daily start hour
     * @param endHour daily end hour
     * @param offsetHours offset hour
     */
    public void setDisplayArea(int startHour, int endHour, int offsetHours) {
        // This shifts mSlotStart forward from its current value rather than from a fixed base, so
        // a second call adds startHour again.
        LogUtils.d("startHour:" + startHour + " endHour:" + endHour + " offset:" + offsetHours);

        mStartHour = startHour;
        mOffsetHours = offsetHours;

        // When startHour is not before endHour, the window crosses midnight. For example, 22 to 7
        // gives 2 + 7 = 9 hours, and equal hours give 24.
        if (startHour >= endHour) {
            // Slot Over the day.
            mDisplayArea = (24 - startHour) + endHour;
            mSlotStart = mSlotStart.plusHours(startHour);
            // The end is the last millisecond of hour endHour - 1 on the next day. endHour must be
            // at least 1 here, because withTime rejects hour -1.
            mSlotEnd = mSlotStart.plusDays(1).withTime(endHour - 1, 59, 59, 999);
        } else {
            // The same day, e.g. 8 to 17 gives 9 hours, ending at 16:59:59.999.
            mDisplayArea = endHour - startHour;
            mSlotStart = mSlotStart.plusHours(startHour);
            mSlotEnd = mSlotStart.plusHours(endHour - startHour - 1).withMinuteOfHour(59)
                    .withSecondOfMinute(59).withMillisOfSecond(999);
        }

        // One slot per minute. For example, 9 hours gives 540 slots.
        mSlotCount = mDisplayArea * 60;
        LogUtils.d("DisplayArea start:" + mSlotStart + " end:" + mSlotEnd);
    }

    /**
     * Put log into slots.
     * 
     * @param log LogSlot
     */
    public void put(LogSlot log) {
        // Maps the log's local start and end to minute slots and stores the log in every slot it
        // covers. End minutes are exclusive.
        String startString = log.getStartTime();
        String endString = log.getEndTime();

        DateTimeZone zone = DateTimeZone.getDefault();

        // The strings are parsed as instants; a string without a zone is read as UTC. They are
        // then converted to the device zone.
        DateTime start = new DateTime(startString, DateTimeZone.UTC);
        DateTime end = new DateTime(endString, DateTimeZone.UTC);

        DateTime logStart = start.withZone(zone);
        DateTime logEnd = end.withZone(zone);
        DateTime displayStart = mSlotStart.withZone(zone);
        DateTime displayEnd = mSlotEnd.withZone(zone);

        // The slot index is the local minute of day plus the offset. For example, 23:30 with a
        // 180-minute offset gives 1410 + 180 = 1590, which wraps to 150.
        int startSlot = logStart.getMinuteOfDay() + mOffset;
        int endSlot = logEnd.getMinuteOfDay() + mOffset;

        // One subtraction keeps the index below 1440 only while mOffset is under 1440 and not
        // negative.
        if (startSlot >= 1440) {
            startSlot -= 1440;
        }

        if (endSlot >= 1440) {
            endSlot -= 1440;
        }

        // This moves the index so the display start becomes slot 0. When startHour is at least
        // offsetHours, only their difference is removed, because the offset already moved times
        // forward.
        if (mStartHour >= mOffsetHours) {
            startSlot -= (mStartHour - mOffsetHours) * 60;
            endSlot -= (mStartHour - mOffsetHours) * 60;
        } else {
            startSlot -= (mStartHour) * 60;
            endSlot -= (mStartHour) * 60;
        }

        // The plain case fills [startSlot, endSlot). Equal slots store nothing.
        if (startSlot <= endSlot) {
            for (int i = startSlot; i < endSlot; i++) {
                mLogs.put(i, log);
            }
        } else {
            // LogS<Slot<LogE
            if (logStart.isBefore(displayStart)) {
                for (int i = 0; i < endSlot; i++) {
                    mLogs.put(i, log);
                }
            } else {
                // Log runs past the end of the display area
                if (logEnd.isAfter(displayEnd)) {
                    // The log runs past the display end, so it fills from startSlot to the last
                    // slot.
                    for (int i = startSlot; i < mSlotCount; i++) {
                        mLogs.put(i, log);
                    }
                } else {
                    // No slot is written in this case; the details are only logged.
                    LogUtils.e("Invalid value");
                    LogUtils.d("Invalid value startSlot:" + startSlot + " endSlot:" + endSlot);
                    LogUtils.d("startLocalTime:" + logStart.toString());
                    LogUtils.d("slotStartLocal:" + displayStart.toString());
                    LogUtils.d("endLocalTime:" + logEnd.toString());
                    LogUtils.d("slotEndLocal:" + displayEnd.toString());
                }
            }
        }
    }

    /**
     * Remove log from mLog list
     * 
     * @param log to be removed
     */
    public void remove(LogSlot log) {
        // This clears slot indices, not entries that equal log. A slot now holding a different log
        // is cleared too. The indices are worked out as put does.
        String startString = log.getStartTime();
        String endString = log.getEndTime();

        DateTimeZone zone = DateTimeZone.getDefault();

        DateTime start = new DateTime(startString, DateTimeZone.UTC);
        DateTime end = new DateTime(endString, DateTimeZone.UTC);

        DateTime logStart = start.withZone(zone);
        DateTime logEnd = end.withZone(zone);
        DateTime displayStart = mSlotStart.withZone(zone);
        DateTime displayEnd = mSlotEnd.withZone(zone);

        int startSlot = logStart.getMinuteOfDay() + mOffset;
        int endSlot = logEnd.getMinuteOfDay() + mOffset;

        if (startSlot >= 1440) {
            startSlot -= 1440;
        }

        if (endSlot >= 1440) {
            endSlot -= 1440;
        }

        if (mStartHour >= mOffsetHours) {
            startSlot -= (mStartHour - mOffsetHours) * 60;
            endSlot -= (mStartHour - mOffsetHours) * 60;
        } else {
            startSlot -= (mStartHour) * 60;
            endSlot -= (mStartHour) * 60;
        }

        if (startSlot <= endSlot) {
            for (int i = startSlot; i < endSlot; i++) {
                mLogs.remove(i);
            }
        } else {
            // LogS<Slot<LogE
            if (logStart.isBefore(displayStart)) {
                for (int i = 0; i < endSlot; i++) {
                    mLogs.remove(i);
                }
            } else {
                // Log runs past the end of the display area
                if (logEnd.isAfter(displayEnd)) {
                    for (int i = startSlot; i < mSlotCount; i++) {
                        mLogs.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Get log at slot
     * 
     * @return LogSlot
     */
    public LogSlot get(int position) {
        // SparseArray returns null for a slot with no log.
        return mLogs.get(position);
    }

    /**
     * Get map size.
     * 
     * @return size
     */
    public int size() {
        // This counts occupied slots only, not getLogSlotCount.
        return mLogs.size();
    }

    /**
     * Clear LogSlots.
     */
    public void clear() {
        mLogs.clear();
    }

    /**
     * Get display start time
     * 
     * @return start time
     */
    public DateTime getStartDateTime() {
        return mSlotStart;
    }

    /**
     * Get display end time
     * 
     * @return end time
     */
    public DateTime getEndDateTime() {
        return mSlotEnd;
    }

    /**
     * Get log slot count
     * 
     * @return log slot conut
     */
    public int getLogSlotCount() {
        return mSlotCount;
    }

    /**
     * Set target DateTime
     * 
     * @param targetDateTimes target DateTimes
     */
    public void setTarget(DateTime[] targetDateTimes) {
        // A null array throws NullPointerException. The copy keeps later changes to the caller's
        // array out.
        mTargetDateTimes = Arrays.copyOf(targetDateTimes, targetDateTimes.length);
    }

    /**
     * Get target positions relative to the display area
     * 
     * @return target positions
     */
    public float[] getTargetLinePosition() {
        // Each target becomes its fraction of the window: 0 at the start, about 1 at the end. For
        // example, a 22:00 to 06:59:59.999 window with a target at 02:00 gives 4 h / 9 h ≈ 0.444.
        // Targets outside the window give values below 0 or above 1; nothing is clamped.
        final float targetLocations[];

        if (mTargetDateTimes == null) {
            // With no targets set, this returns an empty array rather than null.
            targetLocations = new float[0];
        } else {
            long slotStart = mSlotStart.getMillis();
            long slotEnd = mSlotEnd.getMillis();
            targetLocations = new float[mTargetDateTimes.length];
            for (int i = 0; i < mTargetDateTimes.length; i++) {
                long slotMillis = slotEnd - slotStart;
                long targetMillis = mTargetDateTimes[i].getMillis() - slotStart;
                targetLocations[i] = (float) targetMillis / slotMillis;
            }
        }

        return targetLocations;
    }

    /**
     * Helper class for LogSlots params
     */
    public static class LogSlotsParams {

        private int mOffsetHours;

        private int mSlotStartHours;

        private int mSlotEndHours;

        /**
         * This field is package-private, unlike the other fields.
         */
        DateTime[] mTargetDateTimes;

        /**
         * Constructor
         */
        LogSlotsParams() {
            // Empty constructor
        }

        /**
         * Set offset hours
         * 
         * @param offsetHours hours
         */
        public void setOffsetHours(final int offsetHours) {
            mOffsetHours = offsetHours;
        }

        /**
         * Get off set hours
         * 
         * @return hours
         */
        public int getOffsetHours() {
            return mOffsetHours;
        }

        /**
         * Set slot start time
         * 
         * @param slotStartHours hours
         */
        public void setSlotStartHours(final int slotStartHours) {
            mSlotStartHours = slotStartHours;
        }

        /**
         * Get slot start hours
         * 
         * @return hours
         */
        public int getSlotStartHours() {
            return mSlotStartHours;
        }

        /**
         * Set slot end hours
         * 
         * @param slotEndHours hours
         */
        public void setSlotEndHours(final int slotEndHours) {
            mSlotEndHours = slotEndHours;
        }

        /**
         * Get slot end hours
         * 
         * @return hours
         */
        public int getSlotEndHours() {
            return mSlotEndHours;
        }

        /**
         * Set target times
         * 
         * @param dateTimes target times
         */
        public void setTargetDateTime(DateTime[] dateTimes) {
            mTargetDateTimes = Arrays.copyOf(dateTimes, dateTimes.length);
        }

        /**
         * Get target times
         * 
         * @return target times
         */
        public DateTime[] getTargetDateTimes() {
            // This throws NullPointerException if the targets were never set.
            return Arrays.copyOf(mTargetDateTimes, mTargetDateTimes.length);
        }

        /**
         * Collects the LogSlotsParams fields through chained calls.
         */
        public static class Builder {

            LogSlotsParams mParams;

            public Builder() {
                mParams = new LogSlotsParams();
            }

            public Builder offsetHours(int offsetHours) {
                mParams.setOffsetHours(offsetHours);
                return this;
            }

            public Builder slotStartHours(int startHours) {
                mParams.setSlotStartHours(startHours);
                return this;
            }

            public Builder slotEndHours(int endHours) {
                mParams.setSlotEndHours(endHours);
                return this;
            }

            public Builder targetDateTime(DateTime[] targets) {
                mParams.setTargetDateTime(targets);
                return this;
            }

            public LogSlotsParams build() {
                // This returns the same instance on every call, so calls after build also change
                // params already handed out.
                return mParams;
            }
        }
    }
}
