/*
 * Supplies ProviderDebugFragment with a loader over all use-history rows, with no projection,
 * filter or sort order. Each cursor row becomes "type:timestamp", with the timestamp shown in the
 * device's default zone.
 */
package com.velnenor.sleeppartner.debug;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.velnenor.sleeprec.content.UseHistory;
import com.velnenor.sleeprec.provider.SleeprecContract;

import org.joda.time.DateTimeZone;

public class UseHistoryDebugFragment extends ProviderDebugFragment {
    @Override
    CursorLoader getCursorLoader(Context context) {
        return new CursorLoader(context, SleeprecContract.UseHistories.CONTENT_URI,
                null, null, null, null);
    }

    @Override
    String createDebugString(Cursor cursor) {
        UseHistory usehistory = UseHistory.fromCursor(cursor);
        return usehistory.getType() + ":" + usehistory.getTimeStamp().withZone(DateTimeZone.getDefault());
    }
}
