/*
 * Narrows query and update for use_histories/# with an _id=? clause whose argument is taken from
 * the URI. delete inherits that narrowing through the overridden query, and insert is unchanged
 * from the collection handler.
 */
package com.velnenor.sleeprec.provider.handler;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

/**
 * Single-row handler for use_histories/#, where the last path segment is the row id.
 */
public class UseHistoriesIdHandler extends UseHistoriesHandler {

    public UseHistoriesIdHandler() {
        super();
    }

    @Override
    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        setTablesProjectionMap(queryBuilder);
        // For a URI such as use_histories/15, this returns "15".
        String id = uri.getLastPathSegment();
        // The id goes in slot 0 to line up with the appended _id=? clause, which precedes the
        // caller's selection. For example, selection "type=?" with ["2"] gives ["15","2"] for
        // "_id=? AND (type=?)".
        String[] selectionArgs2 = insertSelectionArg(selectionArgs, id);
        queryBuilder.appendWhere(BaseColumns._ID + "=?");
        return super.query(queryBuilder, db, projection, selection, selectionArgs2, sortOrder);
    }

    @Override
    public List<Uri> update(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        setTablesProjectionMap(queryBuilder);
        String id = uri.getLastPathSegment();
        String[] selectionArgs2 = insertSelectionArg(selectionArgs, id);
        queryBuilder.appendWhere(BaseColumns._ID + "=?");
        // Values are filtered and rows updated in the inherited overload, using the _id
        // restriction set up here.
        return super.update(queryBuilder, db, uri, values, selection, selectionArgs2);
    }

    /**
     * Returns a new array with arg first, followed by the caller's arguments; with null input the
     * result holds arg alone.
     */
    private String[] insertSelectionArg(String[] selectionArgs, String arg) {
        final String[] selectionArgs2;
        if (selectionArgs == null) {
            selectionArgs2 = new String[]{arg};
        } else {
            selectionArgs2 = new String[selectionArgs.length + 1];
            selectionArgs2[0] = arg;
            System.arraycopy(selectionArgs, 0, selectionArgs2, 1, selectionArgs.length);
        }
        return selectionArgs2;
    }
}
