/*
 * Keeps alarm rows in one SQLite table behind a content provider. A UriMatcher sorts URIs into the
 * whole table or a single row. where() turns a row URI into an id clause joined to the caller's
 * selection, so query, update and delete share one path. Each write notifies the content resolver,
 * and query registers its cursor on the queried URI, so views built on these cursors see changes.
 */
package com.velnenor.sleeppartner.bases;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stores the alarms, content://com.velnenor.sleeppartner.xperialabs.alarm/alarm[/#].
 */
public class AlarmProvider extends ContentProvider {

    private static final String TABLE = "alarms";

    private static final int ALARMS = 1;
    private static final int ALARMS_ID = 2;

    /**
     * The authority comes from Alarm.Columns.CONTENT_URI, so these patterns follow that constant.
     * Only "alarm" and "alarm/#" match.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = Alarm.Columns.CONTENT_URI.getAuthority();
        sURLMatcher.addURI(authority, "alarm", ALARMS);
        sURLMatcher.addURI(authority, "alarm/#", ALARMS_ID);
    }

    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // SQLiteOpenHelper opens the file "alarms.db" lazily. The file is created, and
            // onCreate run, on the first readable or writable database request.
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _ID is an INTEGER PRIMARY KEY, so it is the SQLite rowid. The row id that insert
            // returns is therefore the alarm's id.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + Alarm.Columns._ID + " INTEGER PRIMARY KEY,"
                    + Alarm.Columns.HOUR + " INTEGER, "
                    + Alarm.Columns.MINUTES + " INTEGER, "
                    + Alarm.Columns.DAYS_OF_WEEK + " INTEGER, "
                    + Alarm.Columns.SKIPPED_TIME + " INTEGER, "
                    + Alarm.Columns.ENABLED + " INTEGER, "
                    + Alarm.Columns.VIBRATE + " INTEGER, "
                    + Alarm.Columns.MESSAGE + " TEXT, "
                    + Alarm.Columns.ALERT + " TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded. No database is opened at this point.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** The selection with the id of an alarm/# URI put before it. */
    private static String where(Uri uri, String selection) {
        // For example, URI alarm/3 with selection "enabled=1" gives "_id=3 AND (enabled=1)". The
        // parentheses keep an OR in the caller's selection from escaping the id test. An empty
        // selection gives "_id=3" alone.
        if (sURLMatcher.match(uri) == ALARMS_ID) {
            String byId = Alarm.Columns._ID + "=" + ContentUris.parseId(uri);
            return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
        }
        // Any URI that is neither the table nor a row throws, so query, update and delete all
        // refuse it.
        if (sURLMatcher.match(uri) != ALARMS) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE);
        Cursor cursor = qb.query(mOpenHelper.getReadableDatabase(), projection,
                where(uri, selection), selectionArgs, null, null, sortOrder);
        // A later notifyChange on this URI, from insert, update or delete, reaches the cursor's
        // content observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only alarm/# gets the item type. Every other URI, matched or not, gets the directory
        // type.
        return sURLMatcher.match(uri) == ALARMS_ID
                ? "vnd.android.cursor.item/alarms" : "vnd.android.cursor.dir/alarms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are accepted only on the table URI. A row URI is refused.
        if (sURLMatcher.match(uri) != ALARMS) {
            throw new IllegalArgumentException("Cannot insert into URL: " + uri);
        }
        // The returned row id becomes the last segment of the new URI. Alarms.addAlarm parses that
        // segment back into the alarm's id.
        long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        Uri newUri = ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, rowId);
        // Observers are notified with the new row's URI, not the table URI that the caller passed.
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values,
                where(uri, selection), selectionArgs);
        // The notification is sent even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
