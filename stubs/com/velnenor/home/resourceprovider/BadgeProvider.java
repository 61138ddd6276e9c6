/*
 * Stand-in for the launcher's badge provider (content://com.velnenor.home.resourceprovider/badge),
 * which belongs to the launcher, another program. It keeps the last badge count given for each
 * package and answers a query with it. The app's manifest does not declare it; the host that
 * runs the app installs it, as a device with that launcher would have it.
 */
package com.velnenor.home.resourceprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class BadgeProvider extends ContentProvider {

    private final Map<String, Integer> mBadgeCounts = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String packageName = values.getAsString(BadgeProviderContract.Columns.PACKAGE_NAME);
        mBadgeCounts.put(packageName, values.getAsInteger(BadgeProviderContract.Columns.BADGE_COUNT));
        return ContentUris.withAppendedId(uri, mBadgeCounts.size());
    }

    /** The badge count of the package named by the first selection argument, or of every one. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                BadgeProviderContract.Columns.BADGE_COUNT, BadgeProviderContract.Columns.PACKAGE_NAME});
        for (Map.Entry<String, Integer> entry : mBadgeCounts.entrySet()) {
            if (selectionArgs == null || selectionArgs[0].equals(entry.getKey())) {
                cursor.addRow(new Object[]{entry.getValue(), entry.getKey()});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return BadgeProviderContract.MIME_TYPE;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
