/*
 * Base ContentProvider that routes each URI to a UriHandler and wraps writes in a per-thread
 * Transaction. Subclasses supply the SQLiteOpenHelper, the database tag and the handlers, which
 * are stored under the code that the shared static UriMatcher returns for each URI. Every entry
 * point first stores the helper in a ThreadLocal, since calls can arrive on different threads.
 * Write methods then reuse or start the thread's Transaction, mark the URIs their handler reports
 * as dirty, and notify observers of those URIs when the transaction ends. Batch calls open a batch
 * transaction that nested single writes join, and they periodically yield the database lock.
 */
package com.velnenor.sleeprec.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.util.SparseArray;

import com.velnenor.sleeprec.provider.handler.UriHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Content provider base class which has transaction management.
 * <p>
 * Content provider has Uri handlers.
 * The handler handle one Uri.
 */
public abstract class AbstractContentProvider extends ContentProvider implements
        SQLiteTransactionListener {

    /**
     * Static, so it is shared by every provider built on this class; a match code with no stored
     * handler makes each entry point throw IllegalStateException.
     */
    protected static final UriMatcher sUriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    private SparseArray<UriHandler> mHandlers = new SparseArray<UriHandler>();

    protected Context mContext;

    protected SQLiteOpenHelper mDatabaseHelper;

    /**
     * Per-thread copy of the helper; onCreate sets it only on the creating thread, so each public
     * entry point sets it again before use.
     */
    protected ThreadLocal<SQLiteOpenHelper> mDatabaseHolder;

    /**
     * Holds the thread's open Transaction, or null between calls; startTransaction fills it and
     * endTransaction clears it.
     */
    protected ThreadLocal<Transaction> mTransactionHolder;

    /**
     * applyBatch fails once 500 operations are reached without a yield-allowed operation resetting
     * the count.
     */
    private static final int MAX_OPERATIONS_PER_YIELD_POINT = 500;

    private static final int BULK_INSERTS_PER_YIELD_POINT = 50;

    /**
     * Milliseconds passed to yieldIfContendedSafely as the sleep after a yield.
     */
    protected static final int SLEEP_AFTER_YIELD_DELAY = 4000;

    @Override
    public boolean onCreate() {
        mContext = getContext();
        mDatabaseHelper = createDatabaseHelper(mContext);

        mDatabaseHolder = new ThreadLocal<SQLiteOpenHelper>();
        mDatabaseHolder.set(this.mDatabaseHelper);
        mTransactionHolder = new ThreadLocal<Transaction>();

        initUriHandlers(mHandlers);
        return true;
    }

    protected abstract SQLiteOpenHelper createDatabaseHelper(Context c);

    protected abstract void initUriHandlers(SparseArray<UriHandler> handlers);

    @Override
    public void shutdown() {
        super.shutdown();
        // ThreadLocal.remove clears only the calling thread's values; other threads keep theirs.
        mDatabaseHolder.remove();
        mTransactionHolder.remove();
    }

    protected abstract String getDatabaseTag();

    public Transaction getCurrentTransaction() {
        return mTransactionHolder.get();
    }

    private Transaction startTransaction(boolean callerIsBatch) {
        /*
         * Reuses the transaction already held by this thread, otherwise starts a new one.
         */
        Transaction transaction = mTransactionHolder.get();
        if (transaction == null) {
            String tag = getDatabaseTag();
            SQLiteOpenHelper dbHolder = mDatabaseHolder.get();
            SQLiteDatabase db = dbHolder.getWritableDatabase();
            transaction = new Transaction(callerIsBatch);
            // The provider itself is passed here, since it implements SQLiteTransactionListener.
            transaction.startTransactionForDb(db, tag, this);
            mTransactionHolder.set(transaction);
        }
        return transaction;
    }

    private void endTransaction(boolean callerIsBatch) {
        Transaction transaction = mTransactionHolder.get();
        // A non-batch caller does not end a batch transaction. When applyBatch applies an insert
        // operation, the operation calls insert on this provider, which joins the batch
        // transaction through startTransaction. That call's endTransaction(false) then skips it,
        // leaving the outer endTransaction(true) to notify and finish once for the whole batch.
        if (transaction != null && (!transaction.isBatch() || callerIsBatch)) {
            try {
                if (transaction.isDirty()) {
                    Set<Uri> uris = transaction.getDirtyUris();
                    // Observers are notified before finish is called, with all URIs collected
                    // during the transaction.
                    notifyChange(uris);
                }
                transaction.finish(callerIsBatch);
            } finally {
                // Cleared in finally so that a failing finish still lets this thread start a new
                // transaction later.
                mTransactionHolder.set(null);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        /*
         * query would be called by each thread, so need always gets the database first.
         */
        mDatabaseHolder.set(this.mDatabaseHelper);
        SQLiteOpenHelper dbHolder = mDatabaseHolder.get();
        SQLiteDatabase db = dbHolder.getReadableDatabase();

        int match = sUriMatcher.match(uri);
        UriHandler handler = mHandlers.get(match);
        if (handler == null) {
            throw new IllegalStateException("no handler for uri : " + uri);
        }

        // The handler may return null, in which case no notification URI is set.
        Cursor cursor = handler.query(db, uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            ContentResolver cr = mContext.getContentResolver();
            // Registers the cursor for change notifications on the queried URI, so notifyChange
            // calls made by writes reach it.
            cursor.setNotificationUri(cr, uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        mDatabaseHolder.set(this.mDatabaseHelper);
        Transaction t = startTransaction(false);
        Uri resultUri;
        try {
            resultUri = insertInTransaction(uri, values);
            // A null result marks nothing dirty, so no observer is notified for this insert.
            if (resultUri != null) {
                t.markDirty(resultUri);
            }
            // Not reached if the handler throws; endTransaction still runs from finally, without
            // the success mark.
            t.markSuccessful(false);
        } finally {
            endTransaction(false);
        }

        return resultUri;
    }

    /**
     * Shared by insert and bulkInsert; it expects mDatabaseHolder to be set on this thread already
     * and runs inside the caller's transaction.
     */
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        SQLiteOpenHelper dbHolder = mDatabaseHolder.get();
        SQLiteDatabase db = dbHolder.getWritableDatabase();

        int match = sUriMatcher.match(uri);
        UriHandler handler = mHandlers.get(match);
        if (handler == null) {
            throw new IllegalStateException("no handler for uri : " + uri);
        }

        Uri resultUri = handler.insert(db, uri, values);
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        mDatabaseHolder.set(this.mDatabaseHelper);
        Transaction t = startTransaction(false);
        int count = 0;
        try {
            List<Uri> resultUris = deleteInTransaction(uri, selection, selectionArgs);
            if (resultUris != null) {
                // The count is the number of URIs the handler returns, not a separate row count; a
                // null list gives 0.
                count = resultUris.size();
                if (count > 0) {
                    t.markDirty(resultUris);
                }
            }
            t.markSuccessful(false);
        } finally {
            endTransaction(false);
        }
        return count;
    }

    private List<Uri> deleteInTransaction(Uri uri, String selection,
            String[] selectionArgs) {

        SQLiteOpenHelper dbHolder = mDatabaseHolder.get();
        SQLiteDatabase db = dbHolder.getWritableDatabase();

        int match = sUriMatcher.match(uri);
        UriHandler handler = mHandlers.get(match);
        if (handler == null) {
            throw new IllegalStateException("no handler for uri : " + uri);
        }

        return handler.delete(db, uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        mDatabaseHolder.set(this.mDatabaseHelper);
        Transaction t = startTransaction(false);
        int count = 0;
        try {
            List<Uri> resultUris = updateInTransaction(uri, values, selection, selectionArgs);
            if (resultUris != null) {
                // As in delete, the result is the size of the handler's URI list.
                count = resultUris.size();
                if (count > 0) {
                    t.markDirty(resultUris);
                }
            }
            t.markSuccessful(false);
        } finally {
            endTransaction(false);
        }
        return count;
    }

    private List<Uri> updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        SQLiteOpenHelper dbHolder = mDatabaseHolder.get();
        SQLiteDatabase db = dbHolder.getWritableDatabase();

        int match = sUriMatcher.match(uri);
        UriHandler handler = mHandlers.get(match);
        if (handler == null) {
            throw new IllegalStateException("no handler for uri : " + uri);
        }

        return handler.update(db, uri, values, selection, selectionArgs);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        mDatabaseHolder.set(this.mDatabaseHelper);
        Transaction t = startTransaction(true);
        // values must be non-null; the return value is always values.length, even for rows whose
        // insert returned null.
        int numInserted = values.length;
        int opCount = 0;
        try {
            for (int i = 0; i < numInserted; i++) {
                Uri resultUri = insertInTransaction(uri, values[i]);
                if (resultUri != null) {
                    t.markDirty(resultUri);
                }
                opCount++;
                // Every 50 inserts the lock may be yielded; for 120 values, yields are tried after
                // the 50th and 100th inserts.
                if (opCount >= BULK_INSERTS_PER_YIELD_POINT) {
                    opCount = 0;

                    try {
                        yield(t);
                    } catch (RuntimeException re) {
                        // The transaction is flagged through markYieldFailed before the exception
                        // passes through the finally block's endTransaction.
                        t.markYieldFailed();
                        throw re;
                    }
                }
            }
            t.markSuccessful(true);
        } finally {
            endTransaction(true);
        }
        return numInserted;
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        mDatabaseHolder.set(this.mDatabaseHelper);
        int ypCount = 0;
        int opCount = 0;
        Transaction t = startTransaction(true);
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // opCount rises before each operation, so with no yield points indices 0 to 498
                // are applied and index 499 throws, reporting the number of yields done so far.
                if (++opCount >= MAX_OPERATIONS_PER_YIELD_POINT) {
                    throw new OperationApplicationException(
                            "Too many operations between yield points.", ypCount);
                }
                ContentProviderOperation operation = operations.get(i);
                // A yield-allowed operation resets the count after its own increment, so the next
                // operation counts as 1; the first operation never yields.
                if (i > 0 && operation.isYieldAllowed()) {
                    opCount = 0;
                    boolean yielded;
                    try {
                        yielded = yield(t);
                    } catch (RuntimeException re) {
                        t.markYieldFailed();
                        throw re;
                    }
                    if (yielded) {
                        ypCount++;
                    }
                }
                // Passing the results array lets an operation use back references to the results
                // of earlier operations.
                results[i] = operation.apply(this, results, i);
            }
            t.markSuccessful(true);
            return results;
        } finally {
            endTransaction(true);
        }
    }

    protected boolean yield(Transaction transaction) {
        String tag = getDatabaseTag();
        SQLiteDatabase db = transaction.getDbForTag(tag);
        // Returns false when the transaction holds no database for this provider's tag; otherwise
        // true only if the database actually yielded to a waiting thread.
        if (db != null && db.yieldIfContendedSafely(SLEEP_AFTER_YIELD_DELAY)) {
            return true;
        }
        return false;
    }

    protected void notifyChange(Set<Uri> uris) {
        // Null or empty sets notify nothing; each URI is notified with a null observer, so every
        // registered observer is told.
        if (uris == null) {
            return;
        }

        int count = uris.size();
        if (count == 0) {
            return;
        }

        for (Uri uri : uris) {
            mContext.getContentResolver().notifyChange(uri, null);
        }

    }

    /**
     * Empty listener callbacks; subclasses may override them to react to a transaction's begin,
     * commit or rollback.
     */
    @Override
    public void onBegin() {

    }

    @Override
    public void onCommit() {

    }

    @Override
    public void onRollback() {

    }

    @Override
    public abstract String getType(Uri uri);
}
