/*
 * Runs SleepEstimationLogic.estimate on an AsyncTask and passes the result to a listener on the
 * main thread. The three start overloads take a record id, a SleepRecord or already loaded
 * entries. For an id or a record, the motion rows are queried from the content provider in the
 * background, ordered by start time. Each call creates and executes a new task.
 */
package com.velnenor.sleeprec;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.velnenor.sleeprec.content.MotionEntries;
import com.velnenor.sleeprec.content.MotionEntry;
import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.util.DebugLog;

public class SleepEstimator {

    /**
     * Called from onPostExecute, so it runs on the main thread.
     */
    public interface ResultListener {
        public void onSleepEstimated(SleepEstimationLogic.SleepState[] states);
    }

    /**
     * Not instantiable: use the static start methods.
     */
    private SleepEstimator() {
    }

    public static void start(Context context, ResultListener l, long recordId, boolean britgeEnabled) {
        new EstimatorTask(context, l, recordId, britgeEnabled).execute();
    }

    public static void start(Context context, ResultListener l, SleepRecord record, boolean britgeEnabled) {
        new EstimatorTask(context, l, record, britgeEnabled).execute();
    }

    public static void start(Context context, ResultListener l, MotionEntries entries, boolean britgeEnabled) {
        new EstimatorTask(context, l, entries, britgeEnabled).execute();
    }
    /**
     * Each constructor sets one input source, and doInBackground picks which one to use.
     */
    private static class EstimatorTask extends AsyncTask<Void, Void, SleepEstimationLogic.SleepState[]> {
        private ResultListener mListener;
        private boolean mIsEnableBridge;
        private SleepRecord mRecord = null;
        private long mRecordId = 0;
        private MotionEntries mEntries = null;
        private Context mContext;

        public EstimatorTask(Context context, ResultListener l, long recordId,
                             boolean britgeEnabled) {
            this.mContext = context;
            this.mListener = l;
            this.mRecordId = recordId;
            this.mIsEnableBridge = britgeEnabled;
        }

        public EstimatorTask(Context context, ResultListener l, MotionEntries entries,
                             boolean britgeEnabled) {
            this.mContext = context;
            this.mListener = l;
            this.mEntries = entries;
            this.mIsEnableBridge = britgeEnabled;
        }

        public EstimatorTask(Context context, ResultListener l, SleepRecord record,
                             boolean britgeEnabled) {
            this.mContext = context;
            this.mListener = l;
            this.mRecord = record;
            this.mIsEnableBridge = britgeEnabled;
        }

        @Override
        protected SleepEstimationLogic.SleepState[] doInBackground(Void... params) {
            // A nonzero id wins, then a record, and otherwise the entries passed in. An id of 0
            // counts as no id.
            if (this.mRecordId != 0) {
                this.mEntries = loadMotionEntries(this.mRecordId);
                DebugLog.d("mRecordId=" + this.mRecordId + " entries count=" + this.mEntries.size());
            } else if (this.mRecord != null){
                long id = this.mRecord.getId();
                this.mEntries = loadMotionEntries(id);
                DebugLog.d("id=" + id + " entries count=" + this.mEntries.size());
            }
            return SleepEstimationLogic.estimate(this.mEntries, this.mIsEnableBridge);
        }

        @Override
        protected void onPostExecute(SleepEstimationLogic.SleepState[] result) {
            // Without a listener the result is dropped.
            if (this.mListener != null) {
                this.mListener.onSleepEstimated(result);
            }
        }

        /**
         * Returns the entries of one record sorted ascending by start time, so bridging sees
         * samples in time order. A null cursor gives an empty list.
         */
        private MotionEntries loadMotionEntries(long id) {
            ContentResolver contentResolver = this.mContext.getContentResolver();
            MotionEntries entries = new MotionEntries();
            Cursor cursor = null;
            try {
                String selection = "record_id=?";
                String[] selectionArgs = new String[]{String.valueOf(id)};
                String sortOrder = "datetime(start_time) ASC";
                cursor = contentResolver.query(SleeprecContract.Motions.CONTENT_URI, null, selection, selectionArgs, sortOrder);
                if (cursor == null) {
                    return entries;
                }
                while (cursor.moveToNext()) {
                    entries.add(MotionEntry.fromCursor(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return entries;
        }
    }

}
