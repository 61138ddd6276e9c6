/*
 * Sends the app's launcher badge count to a badge content provider, and does nothing when no such
 * provider is installed. setup must run first. It creates the single instance, which checks once
 * whether the provider exists and keeps a ContentResolver. updateBadge forwards to that instance.
 * When the check succeeded, it starts an AsyncTask that inserts the count together with this app's
 * package and launcher activity names, so the provider write runs off the calling thread.
 */
package com.velnenor.sleeppartner;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.velnenor.home.resourceprovider.BadgeProviderContract;

public class BadgeHelper {

    /**
     * Stays null until setup runs, so updateBadge needs setup to have been called first; both
     * static methods lock the class, so creation and dispatch never interleave.
     */
    private static BadgeHelper sInstance = null;

    /**
     * Result of the one-time provider check; when false, every badge update is dropped.
     */
    private final boolean mIsXperia;
    private ContentResolver mResolver;

    /**
     * Refers to the most recently started task; a new update replaces it without waiting for the
     * previous insert.
     */
    private UpdateBadgeTask mTask;

    /**
     * The insert and the query both identify this app by the same package and activity pair, so
     * the two must change together.
     */
    private static final String PACKAGE_NAME = "com.velnenor.sleeppartner.xperialabs";
    private static final String LAUNCHER_ACTIVITY_NAME = "com.velnenor.sleeppartner.presenter.WelcomeActivity";

    /**
     * Setup this helper class. You MUST call this method first
     *
     * @param context Context
     */
    synchronized public static void setup(Context context) {
        // Later calls are ignored, so the resolver from the first context is the one kept.
        if (null == sInstance) {
            sInstance = new BadgeHelper(context);

        }
    }

    /**
     * update badge count
     *
     * @param count the number of badges
     */
    synchronized public static void updateBadge(int count) {
        // The class lock is held only while the task is started; the provider insert runs
        // afterwards on a worker thread.
        sInstance._updateBadge(count);
    }

    private BadgeHelper(Context context) {
        mIsXperia = hasBadgeProvider(context);
        mResolver = context.getContentResolver();
    }

    private boolean hasBadgeProvider(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // A null client means no provider answers this URI; a non-null one is released at once
        // because only its existence matters.
        ContentProviderClient providerClient = resolver.acquireContentProviderClient(BadgeProviderContract.CONTENT_URI);
        if (null != providerClient) {
            providerClient.release();
            return true;
        }

        return false;
    }

    private class UpdateBadgeTask extends AsyncTask<Void, Void, Void> {

        private int mCount;

        public UpdateBadgeTask(int count) {
            mCount = count;
        }

        @Override
        protected Void doInBackground(Void[] objects) {
            updateBadgeProvider(mCount);
            return null;
        }
    }

    private void updateBadgeProvider(int badgeCount) {
        ContentValues values = new ContentValues();
        values.put("badge_count", badgeCount);
        values.put("package_name", PACKAGE_NAME);
        values.put("activity_name", LAUNCHER_ACTIVITY_NAME);

        // The count is an absolute value, not a delta; passing 0 resets the badge.
        mResolver.insert(BadgeProviderContract.CONTENT_URI, values);
    }

    private int getBadgeCountFromProvider() {
        String[] projection = new String[]{
                "badge_count",
        };
        String selection = "package_name = ? AND activity_name = ? ";
        String[] selectionArgs = new String[]{
                PACKAGE_NAME,
                LAUNCHER_ACTIVITY_NAME,
        };
        Cursor cursor = mResolver.query(BadgeProviderContract.CONTENT_URI, projection, selection, selectionArgs, null);

        int badgeCount = 0;
        if (null != cursor) {
            try {
                cursor.moveToNext();
                // Index 0 is badge_count, the only column in the projection.
                int index = 0;
                badgeCount = cursor.getInt(index);
            } finally {
                cursor.close();
            }
        }

        return badgeCount;
    }


    private void _updateBadge(int count) {
        // When the provider check failed, no task is created.
        if (mIsXperia) {
            mTask = new UpdateBadgeTask(count);
            mTask.execute();
        }
    }
}
