/*
 * The contract each table handler fulfils for one URI pattern. insert returns the new row's URI,
 * or null on failure; delete and update return the URIs of the rows they actually changed, which
 * may be an empty list.
 */
package com.velnenor.sleeprec.provider.handler;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public interface UriHandler {

    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder);

    public Uri insert(SQLiteDatabase db, Uri uri, ContentValues values);

    public List<Uri> delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs);

    public List<Uri> update(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
            String[] selectionArgs);
}
