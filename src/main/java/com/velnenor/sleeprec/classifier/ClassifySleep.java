/*
 * Runs sleep classification over stored use events and writes results through the app's
 * ContentResolver. classify loads the events in a time window newest first, passes them to the
 * injected Classifier, and sorts the returned records by start time. addToDB and
 * deleteUseHistories are separate steps the caller must invoke, since nothing here calls them.
 */
package com.velnenor.sleeprec.classifier;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.content.UseHistory;
import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.util.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Class which classifies sleep-time and analyze its data.
 */
public class ClassifySleep {

    Classifier mClassifier;
    Context mContext;

    public ClassifySleep(Context context, Classifier classifier) {
        mClassifier = classifier;
        mContext = context;
    }

    public List<SleepRecord> classify(DateTime start, DateTime end) {
        // Load use-datas from the DB
        List<UseHistory> useHistories = loadUseHistories(start, end);
        // analyse use-data
        List<SleepRecord> s = mClassifier.classify(useHistories);
        // InactiveBasedClassifier emits records newest first, and this sort reorders them oldest
        // first.
        Collections.sort(s, new SortAsc());
        return s;
    }

    /**
     * Inserts one row per record into the records table, so an empty list writes nothing.
     */
    public void addToDB(List<SleepRecord> recs) {
        ContentResolver cr = mContext.getContentResolver();
        for (SleepRecord r : recs) {
            cr.insert(SleeprecContract.Records.CONTENT_URI, r.toContentValues());
        }
    }

    public void deleteUseHistories() {
        ContentResolver cr = mContext.getContentResolver();
        // A null selection and null arguments delete every use-history row, not only those in the
        // last classified window.
        cr.delete(SleeprecContract.UseHistories.CONTENT_URI, null, null);
    }

    private List<UseHistory> loadUseHistories(DateTime start, DateTime end) {
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = SleeprecContract.UseHistories.CONTENT_URI;
        String[] projection = null;
        // Both bounds are bind arguments that TimeUtils formats as UTC ISO-8601 strings, and the
        // strict inequalities exclude events exactly at start or end.
        String selection = "time_stamp > ? AND "
                + "time_stamp < ? ";
        String[] selectionArgs
                = new String[] {
                TimeUtils.getUtcInIso8601(start),
                TimeUtils.getUtcInIso8601(end)
        };
        // Newest first, which is the order InactiveBasedClassifier expects.
        String sortOrder = "time_stamp DESC";
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        List<UseHistory> res = new ArrayList<UseHistory>();
        // A null cursor yields an empty list instead of an error.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                UseHistory history = UseHistory.fromCursor(cursor);
                res.add(history);
            }
            cursor.close();
        }
        return res;
    }


    /**
     * Orders records by start time, earliest first, and a record with no start time always
     * compares as smaller.
     */
    private static class SortAsc implements Comparator<SleepRecord>, Serializable {
        @Override
        public int compare(SleepRecord l, SleepRecord r) {
            int ret = -1;
            DateTime lDate = l.getStartTime();
            DateTime rDate = r.getStartTime();
            if (lDate != null) {
                if (lDate.isAfter(rDate)) {
                    ret = 1;
                } else if (lDate.isEqual(rDate)) {
                    ret = 0;
                }
            }
            return ret;
        }
    }
}
