/*
 * startObserve copies the caller's raw data and starts CalcThreshTask, which reads every motion
 * row of the record in start-time order into the shared SleepEstimationLogic to compute its
 * threshold. When that task finishes on the main thread, _startObserve registers a ContentObserver
 * on the motions URI and its descendants. Each change starts a CalcLatestSleepStateTask, which
 * loads only the newest row and asks the same logic for its state; back on the main thread, that
 * task decides whether to broadcast. The record id, expire time, raw data, task and observer
 * references and the sent flag are changed under the instance lock, and sending the broadcast also
 * stops observing.
 */
package com.velnenor.sleeprec;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.velnenor.sleeprec.content.MotionEntries;
import com.velnenor.sleeprec.content.MotionEntry;
import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.util.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;

/**
 * Watches the motion rows of one record and broadcasts once, either when the newest entry's state
 * is awake or light or when the expire time has passed.
 */
public class LightSleepNotifier {
    public static final String ACTION_NOTIFY_LIGHT_SLEEP = "com.velnenor.sleeprec.intent.action.ACTION_NOTIFY_LIGHT_SLEEP";

    private SleepEstimationLogic mEstimationLogic;

    private Context mContext;

    private ContentObserver mChangeObserver;

    private long mRecordId;

    /**
     * Reset when observing starts and set by the first broadcast, so overlapping state tasks send
     * at most one broadcast per observation.
     */
    private boolean mIsBroadCasted;

    private long mExpireTime;

    /**
     * Private copy of the caller's array, sent as an extra with the broadcast.
     */
    private byte[] mRawData;

    /**
     * Non-null from startObserve until the threshold task completes or stopObserve cancels it;
     * while it is set, startObserve ignores new calls.
     */
    private AsyncTask<Void, Void, Void> mCalcThreshTask;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public LightSleepNotifier(Context context) {
        mContext = context;
        mChangeObserver = null;
        mEstimationLogic = new SleepEstimationLogic();
    }

    /**
     * Observing starts only after CalcThreshTask has computed the threshold. A call made while that
     * task runs or an observer is registered is ignored.
     */
    public void startObserve(long recordId, long expireTime, byte[] rawdata) {
        synchronized (this) {
            DebugLog.d("");

            if (mChangeObserver != null || mCalcThreshTask != null) {
                DebugLog.w("Starting twice was detected... so, ignore it");
            } else {
                mRecordId = recordId;
                mExpireTime = expireTime;
                // rawdata must be non-null; copying it keeps later changes to the caller's array
                // out of the broadcast.
                mRawData = Arrays.copyOf(rawdata, rawdata.length);

                SimpleDateFormat sdf = new SimpleDateFormat();
                // format(Object) takes the long as epoch milliseconds and uses the default pattern
                // and locale.
                DebugLog.d("the smart-alarm will be force expired at " + sdf.format(mExpireTime));

                // The expire time is not checked here; it is compared only in
                // CalcLatestSleepStateTask, after a motion change.
                mCalcThreshTask = new CalcThreshTask(mRecordId).execute();
            }
        }
    }

    private void _startObserve() {
        synchronized (this) {
            // Clearing the task reference leaves stopObserve nothing to cancel, and it lets a
            // later startObserve through once the observer has been removed.
            mCalcThreshTask = null;
            mIsBroadCasted = false;
            mChangeObserver = new ChangeObserver(mContext, mRecordId);
            ContentResolver resolver = mContext.getContentResolver();
            // With notifyForDescendants set to true, a change to any URI under the motions URI
            // triggers the observer, whatever record it belongs to; the record filter is applied
            // only when the newest row is loaded.
            resolver.registerContentObserver(SleeprecContract.Motions.CONTENT_URI, true, mChangeObserver);
        }
    }

    public void stopObserve() {
        synchronized (this) {
            DebugLog.d("");
            // A cancelled threshold task never calls onPostExecute, so it registers no observer.
            if (mCalcThreshTask != null) {
                mCalcThreshTask.cancel(false);
                mCalcThreshTask = null;
            }
            if (mChangeObserver != null) {
                ContentResolver resolver = mContext.getContentResolver();
                resolver.unregisterContentObserver(mChangeObserver);
                mChangeObserver = null;
            }
        }
    }

    private final class ChangeObserver extends ContentObserver {

        private long mRecordId;


        public ChangeObserver(Context context, long recordId) {
            // The handler on the main looper makes onChange run on the main thread, where the
            // AsyncTask is started.
            super(new Handler(context.getMainLooper()));
            mRecordId = recordId;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            DebugLog.d("uri=" + uri.toString());
            // Every change starts a new task, so several can run at once; mIsBroadCasted limits
            // their results to one broadcast.
            new CalcLatestSleepStateTask(mRecordId).execute();
            super.onChange(selfChange, uri);
        }

    }


    class CalcLatestSleepStateTask extends AsyncTask<Void, Void, SleepEstimationLogic.SleepState> {

        private long mRecordId;

        public CalcLatestSleepStateTask(long recordId) {
            mRecordId = recordId;
        }

        @Override
        protected SleepEstimationLogic.SleepState doInBackground(Void... params) {
            DebugLog.d("");
            MotionEntry entry = load();
            if (entry != null) {
                return mEstimationLogic.calcState(entry);
            }
            return null;
        }


        private MotionEntry load() {
            ContentResolver resolver = mContext.getContentResolver();
            MotionEntry entry = null;
            Cursor cursor = null;
            try {
                String selection = "record_id=?";
                String[] selectionArgs = { String.valueOf(mRecordId) };
                // The LIMIT is appended to the ORDER BY text, so the query returns only the row
                // with the latest start_time for this record.
                String sortOrder = "datetime(start_time) DESC LIMIT 1";
                cursor = resolver.query(SleeprecContract.Motions.CONTENT_URI, null, selection, selectionArgs, sortOrder);
                // A null cursor or an empty result gives a null entry and therefore a null state.
                if (cursor == null) {
                    return null;
                }
                if (cursor.moveToNext()) {
                    entry = MotionEntry.fromCursor(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return entry;
        }


        @Override
        protected void onPostExecute(SleepEstimationLogic.SleepState sleepState) {
            synchronized (LightSleepNotifier.this) {
                // Expiry is tested first, so once the expire time has passed the broadcast goes
                // out whatever the state, even when the state is null.
                if (System.currentTimeMillis() > mExpireTime) {
                    DebugLog.d("Smart alarm is EXPIRED. broad cast will be happen forcibly");
                    sendBroardCast();
                } else if (sleepState != null
                        && (sleepState.getState() == SleepEstimationLogic.SleepState.STATE_AWAKE
                        || sleepState.getState() == SleepEstimationLogic.SleepState.STATE_LIGHT)) {
                    sendBroardCast();
                } else {
                    DebugLog.d("do nothing...");
                }
                super.onPostExecute(sleepState);
            }
        }

        private void sendBroardCast() {
            synchronized (LightSleepNotifier.this) {
                // The lock is reentrant, so this nested block is entered from onPostExecute, which
                // already holds it.
                if (mIsBroadCasted == false) {
                    mIsBroadCasted = true;
                    DebugLog.d("=== send SmartAlarm broadcast!! ===");
                    Intent intent = new Intent("com.velnenor.sleeprec.intent.action.ACTION_NOTIFY_WHEN_LIGHT_SLEEP");
                    // setPackage limits delivery to receivers in this app.
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("com.velnenor.sleeprec.intent.extra.record_id", mRecordId);
                    intent.putExtra("com.velnenor.sleeprec.intent.extra.raw_data", mRawData);
                    mContext.sendBroadcast(intent);
                    // Unregistering stops new state tasks from starting; tasks already running
                    // reach the else branch below.
                    stopObserve();
                } else {
                    DebugLog.d("=== broadcast already has been sent. just ignore it ===");
                }
            }
        }

    }


    class CalcThreshTask extends AsyncTask<Void, Void, Void> {

        private long mRecordId;

        public CalcThreshTask(long recordId) {
            mRecordId = recordId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            DebugLog.d("");
            // All rows are loaded oldest first; a null cursor leaves the collection empty, and the
            // empty collection is still passed to calcThreshold.
            MotionEntries es = load();
            // The threshold is computed into the shared logic here, and the observer is registered
            // only afterwards in onPostExecute, so every CalcLatestSleepStateTask runs after this
            // call has returned.
            mEstimationLogic.calcThreshold(es);
            return null;
        }


        private MotionEntries load() {
            ContentResolver resolver = mContext.getContentResolver();
            MotionEntries es = new MotionEntries();
            Cursor cursor = null;
            try {
                String selection = "record_id=?";
                String[] selectionArgs = { String.valueOf(mRecordId) };
                String sortOrder = "datetime(start_time) ASC";
                cursor = resolver.query(SleeprecContract.Motions.CONTENT_URI, null, selection, selectionArgs, sortOrder);
                if (cursor == null) {
                    return es;
                }
                while (cursor.moveToNext()) {
                    es.add(MotionEntry.fromCursor(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return es;
        }

        @Override
        protected void onPostExecute(Void result) {
            DebugLog.d("");
            _startObserve();
            super.onPostExecute(result);
        }
    }

}
