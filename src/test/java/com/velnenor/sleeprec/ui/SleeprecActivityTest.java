/*
 * Drives the main activity under Robolectric. With two records in the provider, it long-presses
 * the first row, deletes that row through the action mode, then opens the remaining record and
 * checks that its motion chart and state chart fill and take the list's place. A second test
 * checks that a selectable list in choice mode reports no selected ids when its adapter has no
 * stable ids. The list and the charts fill in later, so each check polls with TestUtil.waitFor.
 */
package com.velnenor.sleeprec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.velnenor.sleeprec.R;
import com.velnenor.sleeprec.TestUtil;
import com.velnenor.sleeprec.provider.SleeprecContract.Motions;
import com.velnenor.sleeprec.provider.SleeprecContract.Records;
import com.velnenor.sleeprec.ui.view.SelectableRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.velnenor.HostTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class SleeprecActivityTest {

    /**
     * Inserts a record with twenty motions, one a minute from 23:00, each lasting thirty seconds,
     * whatever the record's start. Values cycle 5 to 8 and variances cycle 0 to 0.004. For
     * example, i=6 gives 23:06:00 to 23:06:30, value 5+6%4=7 and variance 0.001*1. Returns the
     * record id.
     */
    private static long insertRecord(Application app, String start, String end) {
        ContentValues values = new ContentValues();
        values.put("start_time", start);
        values.put("end_time", end);
        long id = ContentUris.parseId(app.getContentResolver().insert(Records.CONTENT_URI, values));
        for (int i = 0; i < 20; i++) {
            ContentValues motion = new ContentValues();
            motion.put("record_id", id);
            motion.put("start_time", String.format("2026-01-01T23:%02d:00.000", i));
            motion.put("end_time", String.format("2026-01-01T23:%02d:30.000", i));
            motion.put("value", 5f + i % 4);
            motion.put("average", 1f);
            motion.put("variance", 0.001f * (i % 5));
            app.getContentResolver().insert(Motions.CONTENT_URI, motion);
        }
        return id;
    }

    /**
     * Depth-first search from view that returns the first TextView, in child order, whose text
     * equals the given string, or null if there is none. contentEquals also matches styled text.
     */
    static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listsRecordsDeletesTheSelectedOneAndShowsItsCharts() {
        Application app = RuntimeEnvironment.getApplication();
        insertRecord(app, "2026-01-01T22:00:00.000", "2026-01-02T06:00:00.000");
        insertRecord(app, "2026-01-02T22:00:00.000", "2026-01-03T06:00:00.000");

        SleeprecActivity activity = Robolectric.buildActivity(SleeprecActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.records_view);
        // Waits both for the adapter to hold the two records and for both rows to be laid out,
        // since getChildAt(0) is used next.
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);

        // long press selects the newest (first) row, the action mode's Delete removes it
        list.getChildAt(0).findViewById(R.id.record_item_layout).performLongClick();
        // Lets the action mode show its menu before the Delete item is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        // The item is searched by its text from the window's root, because it sits outside the
        // list.
        View delete = findByText(activity.getWindow().getDecorView(), "Delete");
        assertNotNull(delete);
        delete.performClick();
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() == 1);
        Cursor left = app.getContentResolver().query(Records.CONTENT_URI, null, null, null, null);
        left.moveToFirst();
        // The record that remains starts on the earlier day, so the row removed was the one at
        // position 0.
        assertEquals("2026-01-01T22:00:00.000", left.getString(left.getColumnIndexOrThrow("start_time")));
        left.close();

        // Waits for the removed row's view to leave the layout, so that position 0 is the
        // remaining record.
        TestUtil.waitFor(() -> list.getChildCount() == 1);
        // A plain click, unlike the long press, opens the record's charts.
        list.getChildAt(0).findViewById(R.id.record_item_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LineChart chart = (LineChart) activity.findViewById(R.id.sleep_chart);
        assertNotNull(chart);
        TestUtil.waitFor(() -> !chart.isEmpty());
        // One entry for each of the twenty motions that insertRecord stored.
        assertEquals(20, chart.getData().getDataSet().getEntryCount());
        LineChart states = (LineChart) activity.findViewById(R.id.sleep_state_chart);
        TestUtil.waitFor(() -> !states.isEmpty());
        // The list is hidden while the chart is shown, so the charts have taken the list's place.
        assertFalse(list.isShown());
        assertTrue(chart.isShown());
    }

    @Test
    public void choiceModeOverAnAdapterWithoutStableIdsHasNoSelectedIds() {
        SleeprecActivity activity = Robolectric.buildActivity(SleeprecActivity.class).setup().get();
        // setup has attached the records fragment, which is looked up by its tag.
        RecordsFragment records = (RecordsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(RecordsFragment.TAG);
        SelectableRecyclerView view = new SelectableRecyclerView(activity);
        view.setChoiceMode(true);
        // The adapter is an inner class, so it is created on the fragment instance, here with a
        // null second argument.
        view.setAdapter(records.new RecordsAdapter(activity, null));
        // The selected ids come back as an empty array, not null.
        assertEquals(0, view.getSelectedItemIds().length);
    }
}
