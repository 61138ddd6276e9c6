/*
 * Exercises the content provider through a ContentResolver: inserts, queries, updates and deletes
 * on the records, motions, states and use-history tables, and how item URIs act on one row. A
 * final test covers deleting a record together with its child rows in one batch through
 * RecordsHelper. The helpers build child rows that point at a record by record_id and share one
 * fixed thirty-second span.
 */
package com.velnenor.sleeprec.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.sleeprec.TestUtil;
import com.velnenor.sleeprec.provider.SleeprecContract.Motions;
import com.velnenor.sleeprec.provider.SleeprecContract.Records;
import com.velnenor.sleeprec.provider.SleeprecContract.States;
import com.velnenor.sleeprec.provider.SleeprecContract.UseHistories;
import com.velnenor.sleeprec.provider.util.RecordsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.velnenor.HostTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(HostTestRunner.class)
public class SleeprecProviderTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Returns the new row's item URI, whose last path segment ContentUris.parseId reads as the
     * record id.
     */
    private Uri insertRecord(String start) {
        ContentValues values = new ContentValues();
        values.put("start_time", start);
        return mResolver.insert(Records.CONTENT_URI, values);
    }

    /**
     * Adds the owning record and the fixed span to the caller's values, changing that object. It
     * fails the test at once if the provider returns null instead of a row URI.
     */
    private void insertRow(Uri table, long recordId, ContentValues values) {
        values.put("record_id", recordId);
        values.put("start_time", "2026-01-01T00:00:00.000");
        values.put("end_time", "2026-01-01T00:00:30.000");
        assertNotNull(mResolver.insert(table, values));
    }

    /**
     * Counts matching rows, closing the cursor even if getCount throws. With no args it passes
     * null selection args rather than an empty array.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor c = mResolver.query(uri, null, selection, args.length == 0 ? null : args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Only value varies between motions, so tests can select rows by it; average and variance are
     * fixed.
     */
    private ContentValues motion(float value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        values.put("average", 1f);
        values.put("variance", 0.5f);
        return values;
    }

    @Test
    public void crudOnRecordsAndMotions() {
        Uri record = insertRecord("2026-01-01T22:00:00.000");
        long id = ContentUris.parseId(record);
        insertRow(Motions.CONTENT_URI, id, motion(3f));
        insertRow(Motions.CONTENT_URI, id, motion(4f));

        ContentValues end = new ContentValues();
        end.put("end_time", "2026-01-02T06:00:00.000");
        // The update goes through the table URI with an _id selection, and it must report exactly
        // one changed row.
        assertEquals(1, mResolver.update(Records.CONTENT_URI, end, "_id=?",
                new String[]{String.valueOf(id)}));
        // Querying the item URI that insert returned reads back just that record.
        Cursor c = mResolver.query(record, null, null, null, null);
        c.moveToFirst();
        assertEquals("2026-01-02T06:00:00.000", c.getString(c.getColumnIndexOrThrow("end_time")));
        c.close();

        assertEquals(2, count(Motions.CONTENT_URI, "record_id=?", String.valueOf(id)));
        // With motions of 3 and 4, "value>3.5" matches only the 4, so one row is deleted and the 3
        // is the one left.
        assertEquals(1, mResolver.delete(Motions.CONTENT_URI, "value>?", new String[]{"3.5"}));
        assertEquals(1, count(Motions.CONTENT_URI, null));
    }

    @Test
    public void idUrisActOnTheirOwnRowOnly() {
        long first = ContentUris.parseId(insertRecord("2026-01-01T22:00:00.000"));
        insertRecord("2026-01-02T22:00:00.000");
        // An item URI with no selection deletes only the record it names, so one of the two
        // records remains.
        assertEquals(1, mResolver.delete(ContentUris.withAppendedId(Records.CONTENT_URI, first), null, null));
        assertEquals(1, count(Records.CONTENT_URI, null));

        ContentValues use = new ContentValues();
        use.put("time_stamp", "2026-01-01T22:00:00.000");
        use.put("type", 1);
        Uri one = mResolver.insert(UseHistories.CONTENT_URI, use);
        // Identical values inserted twice give two rows; the count on the first row's URI still
        // sees only that row.
        mResolver.insert(UseHistories.CONTENT_URI, use);
        assertEquals(1, count(one, null));
        assertEquals(1, mResolver.delete(one, null, null));
        assertEquals(1, count(UseHistories.CONTENT_URI, null));
        // On the table URI, getType returns the contract's directory type.
        assertEquals(UseHistories.CONTENT_TYPE, mResolver.getType(UseHistories.CONTENT_URI));
    }

    @Test
    public void deletingRecordsRemovesTheirMotionsAndStatesInOneBatch() throws Exception {
        long id = ContentUris.parseId(insertRecord("2026-01-01T22:00:00.000"));
        long other = ContentUris.parseId(insertRecord("2026-01-02T22:00:00.000"));
        insertRow(Motions.CONTENT_URI, id, motion(1f));
        insertRow(Motions.CONTENT_URI, other, motion(1f));
        ContentValues state = new ContentValues();
        state.put("value", 2);
        insertRow(States.CONTENT_URI, id, state);

        final List<Integer> deleted = new ArrayList<>();
        // The deleted count reaches the callback later, so the test polls until the list has a
        // value.
        RecordsHelper.getInstance(RuntimeEnvironment.getApplication())
                .startDelete(deleted::add, id);
        TestUtil.waitFor(() -> !deleted.isEmpty());

        // Three rows go (the record, its motion and its state), yet the callback gets 1, so the
        // count reported is not the total of rows removed.
        assertEquals(1, (int) deleted.get(0));
        assertEquals(1, count(Records.CONTENT_URI, null));
        assertEquals(0, count(Motions.CONTENT_URI, "record_id=?", String.valueOf(id)));
        // The motion of the other record is untouched.
        assertEquals(1, count(Motions.CONTENT_URI, null));
        assertEquals(0, count(States.CONTENT_URI, null));
    }
}
