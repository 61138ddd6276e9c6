/*
 * Generic create, read, update and delete against one table, with the content URI, table name and
 * projection map supplied by a subclass. query and update build a strict SQLiteQueryBuilder and
 * pass it to protected overloads, which the single-row subclasses reuse after adding an _id=?
 * restriction. delete and update first look up the matching _id values and then act on one row at
 * a time, collecting the URI of each row that actually changed. mValues is a scratch buffer reused
 * by insert and update.
 */
package com.velnenor.sleeprec.provider.handler;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractUriHandler implements UriHandler {

    /**
     * Base URI used to build the row URIs returned by delete and update; it is independent of the
     * request URI.
     */
    private Uri mUri;

    private String mTable;

    private ProjectionMap mProjectionMap;

    /**
     * Cleared at the start of every insert and update, so its contents do not survive from one
     * call to the next.
     */
    protected final ContentValues mValues = new ContentValues();

    public AbstractUriHandler(Uri uri, String table, ProjectionMap projectionMap) {
        mUri = uri;
        mTable = table;
        mProjectionMap = projectionMap;
    }

    /**
     * Every query path goes through here. Strict mode makes the builder check the caller's
     * selection before it runs.
     */
    protected void setTablesProjectionMap(SQLiteQueryBuilder builder) {
        builder.setTables(mTable);
        builder.setProjectionMap(mProjectionMap);
        builder.setStrict(true);
    }

    /**
     * Collection form: no extra WHERE clause, so only the caller's selection filters rows.
     */
    @Override
    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        setTablesProjectionMap(queryBuilder);
        return query(queryBuilder, db, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * No grouping, having or limit. Subclasses call this after adding their own WHERE clause to
     * the builder.
     */
    protected Cursor query(SQLiteQueryBuilder queryBuilder, SQLiteDatabase db, String[] projection,
            String selection, String[] selectionArgs, String sortOrder){
        return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder,
                null /*limit*/);
    }

    @Override
    public Uri insert(SQLiteDatabase db, Uri uri, ContentValues values) {
        mValues.clear();
        mValues.putAll(values);
        long rowId = db.insert(mTable, null, mValues);
        Uri insertUri;
        if (rowId >= 0) {
            insertUri = ContentUris.withAppendedId(uri, rowId);
        } else {
            insertUri = null;
        }
        return insertUri;
    }

    @Override
    public List<Uri> delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        List<Uri> uris = new ArrayList<>();
        Cursor cursor = query(db, uri, DeleteQuery.COLUMNS, selection, selectionArgs, null);
        if (cursor != null) {
            int results = 0;
            int prevResults = 0;
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(DeleteQuery._ID);
                    // A running total is compared with the previous total to tell whether this
                    // particular row was removed. For example, if the total goes from 2 to 3, the
                    // URI is added; if it stays at 2, the row is skipped.
                    results += db.delete(mTable, "_id=?", new String[]{String.valueOf(id)});
                    if (results > prevResults) {
                        uris.add(ContentUris.withAppendedId(mUri, id));
                    }
                    prevResults = results;
                }
            } finally {
                // Closed in finally so that a failing delete does not leak the cursor.
                cursor.close();
            }
        }
        return uris;
    }

    @Override
    public List<Uri> update(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        setTablesProjectionMap(queryBuilder);
        return update(queryBuilder, db, uri, values, selection, selectionArgs);
    }

    protected List<Uri> update(SQLiteQueryBuilder queryBuilder, SQLiteDatabase db, Uri uri,
            ContentValues values, String selection, String[] selectionArgs) {
        List<Uri> uris = new ArrayList<>();
        mValues.clear();
        mValues.putAll(values);
        // Dropping _id keeps callers from changing primary keys. If _id was the only value,
        // mValues ends up empty, no row is updated and the returned list is empty.
        mValues.remove(BaseColumns._ID);
        // Uses the same builder as the caller, so any appended _id=? clause and its argument limit
        // which rows are updated.
        Cursor cursor = queryBuilder.query(db, UpdateQuery.COLUMNS, selection, selectionArgs, null,
                null, null, null);
        if (cursor != null) {
            int rowsAffected = 0;
            int prevRowsAffected = 0;
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(UpdateQuery._ID);
                    if (mValues.size() > 0) {
                        // Each row is updated by its own _id. The running total works the same way
                        // as in delete: a URI is added only when this row's update raised the
                        // count.
                        rowsAffected += db.update(mTable, mValues, "_id =?",
                                                new String[]{String.valueOf(id)});
                        if (rowsAffected > prevRowsAffected) {
                            uris.add(ContentUris.withAppendedId(mUri, id));
                        }
                        prevRowsAffected = rowsAffected;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return uris;
    }

    /**
     * Projection and column index used by delete. _ID must stay equal to the position of
     * BaseColumns._ID in COLUMNS.
     */
    private interface DeleteQuery {

        public static final String[] COLUMNS = new String[] {
            BaseColumns._ID,
        };

        public static final int _ID = 0;
    }

    /**
     * Same pair for update's id lookup, kept separate from DeleteQuery so that either one can
     * change on its own.
     */
    private interface UpdateQuery {

        public static final String[] COLUMNS = new String[] {
            BaseColumns._ID,
        };

        public static final int _ID = 0;
    }
}
