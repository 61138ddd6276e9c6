/*
 * A process-wide singleton that listens to a MotionTracker. On start it inserts a record row and
 * keeps its id, each update stores a motion row tagged with that id, and stop writes the end time
 * and snooze data. Stop then starts a background estimate whose merged state runs are inserted as
 * rows. mId carries the recording state: INVALID_ID means idle, and updates or stops while idle
 * throw IllegalStateException. Listeners are told when a record starts and after its states are
 * stored.
 */
package com.velnenor.sleeprec;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.velnenor.sleeprec.content.MotionEntry;
import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.content.SleepStateEntry;
import com.velnenor.sleeprec.motion.MotionTracker;
import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.util.DebugLog;
import com.velnenor.sleeprec.util.TimeUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;

/**
 * Convenient class to manage the recording of motion data.
 */
public class  SleepRecorder implements MotionTracker.TrackerListener {

    private static final long INVALID_ID = -1;

    private ContentResolver mContentResolver;
    private SleepRecord mRecord;
    /**
     * Time of the first snooze in UTC ISO 8601. Null means no snooze since the last stop.
     */
    private String mAlarmInfo = null;
    private long mId = INVALID_ID;
    private int mSnoozeCount = 0;
    private Context mContext;

    public static interface RecorderListener {
        void onRecorderStarted(long id);
        void onRecorderStopped(long id);
    }

    private static volatile SleepRecorder sRecorder;
    /**
     * Copy-on-write lets dispatch iterate without the lock while listeners are added or removed.
     */
    private List<RecorderListener>mListeners = new CopyOnWriteArrayList<RecorderListener>();

    /**
     * The first caller's context is kept, and later contexts are ignored.
     */
    public static SleepRecorder getInstance(Context context) {
        synchronized (SleepRecorder.class) {
            if (sRecorder == null) {
                sRecorder = new SleepRecorder(context);
            }
            return sRecorder;
        }
    }

    private SleepRecorder(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    /**
     * Adding a listener that is already registered does nothing.
     */
    public synchronized void addRecorderListener(RecorderListener l) {
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public synchronized void removeRecorderListener(RecorderListener l) {
        if (mListeners.contains(l)) {
            mListeners.remove(l);
        }
    }

    public synchronized boolean isRunning() {
        return mId != INVALID_ID;
    }

    public synchronized boolean isRunning(long id) {
        return mId == id;
    }

    public synchronized long getCurrentRecordId() {
        return mId;
    }

    @Override
    public synchronized void onTrackerStarted(DateTime time) {
        DebugLog.d("");
        mRecord = new SleepRecord();
        mRecord.setStartTime(time);
        Uri uri = mContentResolver.insert(SleeprecContract.Records.CONTENT_URI, mRecord.toContentValues());
        try {
            mId = Long.parseLong(uri.getLastPathSegment());
            dispatchRecorderStarted(mId);
        } catch (NumberFormatException e) {
            DebugLog.d("Invalid URI :" + e.getMessage());
        }
    }

    @Override
    public synchronized void onTrackerUpdated(MotionEntry entry) {
        if (mId == INVALID_ID) {
            throw new IllegalStateException("Invalid sleep record");
        }
        entry.setRecordId(mId);
        mContentResolver.insert(SleeprecContract.Motions.CONTENT_URI, entry.toContentValues());
    }

    /**
     * Keeps only the first snooze time but counts every snooze.
     */
    public synchronized void onSnooze(DateTime time) {
        DebugLog.d("log snooze");
        if (mAlarmInfo == null) {
            mAlarmInfo = TimeUtils.getUtcInIso8601(time);
        }
        mSnoozeCount++;
    }


    @Override
    public synchronized void onTrackerStopped(DateTime time) {
        DebugLog.d("");
        if (mId == INVALID_ID) {
            throw new IllegalStateException("Invalid sleep record");
        }

        // Uses the record object built in onTrackerStarted.
        mRecord.setEndTime(time);
        if (mAlarmInfo != null) {
            DebugLog.d("setAlarmTime=" + mAlarmInfo);
            mRecord.setAlarmTime(mAlarmInfo);
            mRecord.setSnoozeCount(mSnoozeCount);
            // Clears snooze data so the next record does not inherit it.
            mAlarmInfo = null;
            mSnoozeCount = 0;
        }

        String selection = "_id=?";
        String[] selectionArgs = new String[]{String.valueOf(mId)};
        long old = mId;
        // mId is cleared before the update and the estimate, so isRunning is false at once and
        // late motion updates throw. The old id is kept for the estimate.
        mId = INVALID_ID;
        mContentResolver.update(SleeprecContract.Records.CONTENT_URI, mRecord.toContentValues(), selection, selectionArgs);
        calcAndStoreSleepState(old);
    }

    /**
     * Estimates with bridging on, then merges consecutive samples of one state into one row. For
     * example, deep, deep, light gives a deep row from the first start to the second end, then a
     * light row. Extending temp changes the first SleepState in the array.
     */
    private void calcAndStoreSleepState(final long id) {
        DebugLog.d("");
        SleepEstimator.start(mContext, new SleepEstimator.ResultListener() {
            @Override
            public void onSleepEstimated(SleepEstimationLogic.SleepState[] states) {
                DebugLog.d("states count=" + states.length);
                SleepEstimationLogic.SleepState temp = null;
                for (SleepEstimationLogic.SleepState s : states) {
                    if (temp == null) {
                        temp = s;
                    } else if (temp.getState() == s.getState()) {
                        temp.setEndTime(s.getEndTime());
                    } else {
                        SleepStateEntry entry = new SleepStateEntry.Builder(temp.getStartTime())
                                .setRecordId(id)
                                .setValue(temp.getState())
                                .build(temp.getEndTime());
                        DebugLog.d("insert() time=" + temp.getStartTime());
                        mContentResolver.insert(SleeprecContract.States.CONTENT_URI, entry.toContentValues());
                        temp = s;
                    }
                }
                // Flushes the last run. An empty result writes nothing but still reports the stop.
                if (temp!=null) {
                    SleepStateEntry entry = new SleepStateEntry.Builder(temp.getStartTime())
                            .setRecordId(id)
                            .setValue(temp.getState())
                            .build(temp.getEndTime());
                    DebugLog.d("insert() time=" + temp.getStartTime());
                    mContentResolver.insert(SleeprecContract.States.CONTENT_URI, entry.toContentValues());
                }
                dispatchRecorderStopped(id);
            }
        }, id, true);
    }

    @Override
    public void onTrackerError(int errorCode) {
        DebugLog.d("TRACKER ERROR=" + errorCode);
    }

    /**
     * Runs while holding the lock taken by onTrackerStarted.
     */
    private void dispatchRecorderStarted(long id) {
        for (RecorderListener l : mListeners) {
            l.onRecorderStarted(id);
        }
    }

    private void dispatchRecorderStopped(long id) {
        for (RecorderListener l : mListeners) {
            l.onRecorderStopped(id);
        }
    }
}
