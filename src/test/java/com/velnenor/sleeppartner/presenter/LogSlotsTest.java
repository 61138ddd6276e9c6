/*
 * Checks the timetable model and its view on a fixed day. It covers how LogSlots sizes its window
 * from a display area, how put and remove fill and clear per-minute slots, how times keep their
 * instant across zones, and how SlotView follows its adapter. Every LogSlot is built with the
 * helper log, so only start and end vary between cases. Counts are in minutes: each filled minute
 * of a logged span adds one to size.
 */
package com.velnenor.sleeppartner.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.velnenor.HostTestRunner;
import com.velnenor.sleeppartner.LifeRhythmDateTime;
import com.velnenor.sleeppartner.presenter.SleepLogTimeTableFragment.TimetableAdapter;
import com.velnenor.sleeppartner.presenter.view.SlotView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Hours;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostTestRunner.class)
public class LogSlotsTest {

    /**
     * Local midnight in the default zone; every case offsets from this base.
     */
    private static final DateTime DAY = new DateTime(2026, 12, 1, 0, 0);

    private static LogSlot log(DateTime start, DateTime end) {
        // The middle arguments and the empty array are the same for every slot here; only start
        // and end matter to these tests.
        return new LogSlot(start, end, 4, 0, new DateTime[0]);
    }

    @Test
    public void displayAreaInsideOneDayCoversItsHours() {
        LogSlots slots = new LogSlots(DAY, DAY.withTime(23, 59, 59, 999), Hours.hours(0));
        slots.setDisplayArea(8, 17, 0);
        // From 8 to 17 is nine hours at one slot per minute, so 9 * 60 = 540 slots.
        assertEquals(9 * 60, slots.getLogSlotCount());
        // The end is the last millisecond before 17:00, so the hour the area ends on is not
        // included.
        assertEquals(DAY.withTime(16, 59, 59, 999), slots.getEndDateTime());
    }

    @Test
    public void removeClearsTheSlotsThatPutFilled() {
        // the expanded timetable: 22:00 to 10:00 on a day offset by 12 hours
        LogSlots slots = new LogSlots(DAY, DAY.withTime(23, 59, 59, 999), Hours.hours(12));
        // The area crosses midnight, 22:00 to 10:00, and fits in one row because the day is offset
        // by twelve hours.
        slots.setDisplayArea(22, 10, 12);
        LogSlot night = log(DAY.withTime(23, 0, 0, 0), DAY.plusDays(1).withTime(1, 0, 0, 0));
        LogSlot dawn = log(DAY.plusDays(1).withTime(3, 0, 0, 0), DAY.plusDays(1).withTime(4, 0, 0, 0));
        slots.put(night);
        slots.put(dawn);
        // 23:00 to 01:00 is 120 minutes and 03:00 to 04:00 is 60, so 180 filled slots.
        assertEquals(180, slots.size());
        slots.remove(night);
        // Only the night's 120 minutes are cleared; dawn's 60 stay.
        assertEquals(60, slots.size());
    }

    @Test
    public void localTimesKeepTheirInstantAndHour24IsTheNextMidnight() {
        DateTimeZone zone = DateTimeZone.getDefault();
        try {
            // The default zone is process-wide, so it is swapped for this one case and restored in
            // finally.
            DateTimeZone.setDefault(DateTimeZone.forID("Asia/Tokyo"));
            DateTime start = new DateTime(2026, 12, 1, 23, 0);
            // Reading the start back in the default zone gives the same millisecond value it was
            // made with.
            assertEquals(start.getMillis(), log(start, start.plusHours(7))
                    .getStartDateTime(DateTimeZone.getDefault()).getMillis());
        } finally {
            DateTimeZone.setDefault(zone);
        }
        // An hour of 24 is accepted and rolls over to the next day's midnight.
        assertEquals(DAY.plusDays(1), new LifeRhythmDateTime(DAY.withTime(10, 0, 0, 0))
                .withTime(24, 0, 0, 0).getDateTime());
    }

    @Test
    public void slotViewFollowsTheAdapterItIsGivenWhileShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlotView view = new SlotView(activity);
        TimetableAdapter first = new TimetableAdapter(activity);
        view.setAdapter(first);
        // The view is attached after the first adapter is set, so the second setAdapter happens
        // while it is shown.
        activity.setContentView(view);
        TimetableAdapter second = new TimetableAdapter(activity);
        view.setAdapter(second);

        // Clearing the flag means only invalidations caused by the notifications below are
        // counted.
        shadowOf(view).clearWasInvalidated();
        first.notifyDataSetChanged();
        // Once replaced, the first adapter no longer reaches the view, so its change leaves the
        // view untouched.
        assertFalse(shadowOf(view).wasInvalidated());
        second.notifyDataSetChanged();
        assertTrue(shadowOf(view).wasInvalidated());
    }
}
