package com.velnenor.sleeprec.provider.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.util.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Helper class that contain utility methods for records.
 */
public class RecordsHelper {
    /**
     * Upper bound in milliseconds that destroy() waits for a running deletion before it interrupts
     * the worker.
     */
    private static final long SHUTDOWN_TIMEOUT_MILLIS = 1000;
    /**
     * Volatile so a thread that reads it sees a fully built helper; creation itself is guarded by
     * the class lock in getInstance.
     */
    private static volatile RecordsHelper sHelper = null;

    private Context mContext;
    private ExecutorService mExecutor;

    private RecordsHelper(Context context) {
        mContext = context;
        // A single worker thread runs deletions one at a time, in the order startDelete queued
        // them.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    private void destroy() {
        try {
            mExecutor.shutdown();
            // A deletion already running gets up to one second to finish before the worker is
            // interrupted.
            if (!mExecutor.awaitTermination(SHUTDOWN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                // Timeout
                mExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting still forces the worker down rather than leaving it
            // running.
            mExecutor.shutdownNow();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }
    }

    /**
     * Returns the single helper instance.
     *
     * @param context the context
     * @return the helper instance
     */
    public static RecordsHelper getInstance(Context context) {
        // Only the context from the first call is kept; later calls return the existing helper and
        // ignore their argument.
        synchronized (RecordsHelper.class) {
            if (sHelper == null) {
                sHelper = new RecordsHelper(context);
            }
            return sHelper;
        }
    }

    /**
     * Starts deleting specified records from the storage. This method will delete specified records
     * and all data from the DB.
     *
     * @param listener the listener that will be notified when the deletion has finished, or null
     * to skip the callback
     * @param recordIds the record ID to be deleted
     */
    public void startDelete(DeleteListener listener, long... recordIds) {
        int size = recordIds.length;
        // An empty ID list queues no task, so the listener is never called.
        if (size > 0) {
            // AsyncTask takes a Long varargs, so the primitive IDs are boxed one by one.
            Long[] params = new Long[size];
            for (int i = 0 ; i < size ; i++) {
                params[i] = recordIds[i];
            }
            new DeleteTask(mContext, listener).executeOnExecutor(mExecutor, params);
        }
    }

    /**
     * Listener that will be notified when the deletion has finished.
     */
    public interface DeleteListener {
        /**
         * Called when specified records were deleted.
         *
         * @param deleted the number of deleted records
         */
        void onRecordsDeleted(int deleted);
    }

    private static final class DeleteTask extends AsyncTask<Long, Void, Integer> {
        private ContentResolver mContentResolver;
        private DeleteListener mListener;

        public DeleteTask(Context context, DeleteListener listener) {
            mContentResolver = context.getContentResolver();
            mListener = listener;
        }

        @Override
        protected Integer doInBackground(Long... recordIds) {
            // The motion rows and then the state rows of every record are deleted in one batch,
            // before the record rows themselves.
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            for(Long recordId : recordIds) {
                ContentProviderOperation operation = ContentProviderOperation.newDelete(SleeprecContract.Motions.CONTENT_URI)
                        .withSelection("record_id=?", new String[] { String.valueOf(recordId) })
                        .build();
                operations.add(operation);
            }

            for(Long recordId : recordIds) {
                ContentProviderOperation operation = ContentProviderOperation.newDelete(SleeprecContract.States.CONTENT_URI)
                        .withSelection("record_id=?", new String[] { String.valueOf(recordId) })
                        .build();
                operations.add(operation);
            }

            try {
                // A failed batch keeps the record rows too, and reports that none was deleted.
                mContentResolver.applyBatch("com.velnenor.sleeprec", operations);
            } catch (RemoteException e) {
                DebugLog.d("Error : " + e.getMessage());
                return 0;
            } catch (OperationApplicationException e) {
                DebugLog.d("Error : " + e.getMessage());
                return 0;
            }

            String selection = createIdsSelection(recordIds);
            // The returned count covers only record rows, not motion or state rows.
            return mContentResolver.delete(SleeprecContract.Records.CONTENT_URI, selection, null);
        }

        /**
         * Builds an IN clause with each ID quoted; for example, IDs 3 and 7 give "_id IN
         * ('3','7')".
         */
        private String createIdsSelection(Long... recordIds) {
            if (recordIds == null) {
                throw new IllegalArgumentException("No record ID to delete");
            }
            StringBuilder builder = new StringBuilder();
            builder.append("_id")
                   .append(" IN ")
                   .append("(");
            int size = recordIds.length;
            for (int i = 0 ; i < size ; i++) {
                builder.append("'")
                       .append(recordIds[i])
                       .append("'");
                if (i != size - 1) {
                    builder.append(",");
                }
            }
            builder.append(")");
            return builder.toString();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread; nothing is reported when no record row was deleted, so the
            // listener never sees 0.
            if (result > 0 && mListener != null) {
                mListener.onRecordsDeleted(result);
            }
        }
    }

}
