package com.velnenor.sleeprec.provider;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One thread's write transaction in the provider: the databases it holds by tag and the URIs it
 * changed, which are notified when it ends.
 */
public class Transaction {

    private final boolean mBatch;

    private final Map<String, SQLiteDatabase> mDatabases = new LinkedHashMap<>();

    private final Set<Uri> mDirtyUris = new LinkedHashSet<>();

    private boolean mYieldFailed;

    public Transaction(boolean batch) {
        mBatch = batch;
    }

    public void startTransactionForDb(SQLiteDatabase db, String tag,
            SQLiteTransactionListener listener) {
        db.beginTransactionWithListener(listener);
        mDatabases.put(tag, db);
    }

    public SQLiteDatabase getDbForTag(String tag) {
        return mDatabases.get(tag);
    }

    public boolean isBatch() {
        return mBatch;
    }

    public boolean isDirty() {
        return !mDirtyUris.isEmpty();
    }

    public Set<Uri> getDirtyUris() {
        return mDirtyUris;
    }

    public void markDirty(Uri uri) {
        mDirtyUris.add(uri);
    }

    public void markDirty(Collection<Uri> uris) {
        mDirtyUris.addAll(uris);
    }

    /**
     * A write inside a batch does not end the batch: only the batch caller marks it successful.
     */
    public void markSuccessful(boolean callerIsBatch) {
        if (!mBatch || callerIsBatch) {
            for (SQLiteDatabase db : mDatabases.values()) {
                db.setTransactionSuccessful();
            }
        }
    }

    public void markYieldFailed() {
        mYieldFailed = true;
    }

    public void finish(boolean callerIsBatch) {
        if (mBatch && !callerIsBatch) {
            return;
        }
        for (SQLiteDatabase db : mDatabases.values()) {
            // After a failed yield the database may no longer be in a transaction.
            if (!mYieldFailed || db.inTransaction()) {
                db.endTransaction();
            }
        }
        mDatabases.clear();
    }
}
