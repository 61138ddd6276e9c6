/*
 * Drives the main screen under Robolectric through its main user flows. The alarm list is tested
 * by adding an alarm through the editor, switching it off and deleting it from a long-press menu.
 * The sleep button is tested by starting a recording that hands off to the good-night screen and
 * back. The sleep-log timetable is filled from records inserted straight into the provider, and a
 * last test checks that rebuilding the timetable's view does not add a second content observer.
 * Results are read through the content resolver, list adapters and shadowed started intents, and
 * idle() runs the main looper wherever a dialog or posted work must settle before the next step.
 */
package com.velnenor.sleeppartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velnenor.HostTestRunner;
import com.velnenor.sleeppartner.bases.Alarm;
import com.velnenor.sleeppartner.bases.Alarms;
import com.velnenor.sleeppartner.bases.SetAlarm;
import com.velnenor.sleeppartner.presenter.GoodNightActivity;
import com.velnenor.sleeppartner.presenter.LogSlots;
import com.velnenor.sleeppartner.presenter.SleepLogTimeTableFragment;
import com.velnenor.sleeprec.SleeprecService;
import com.velnenor.sleeprec.TestUtil;
import com.velnenor.sleeprec.provider.SleeprecContract.Records;
import com.velnenor.sleeprec.util.TimeUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(HostTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application whose content resolver is used to read back the stored alarms
     * and records.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the paused main looper, so dialogs shown by clicks and posted
     * callbacks are in place before the next assertion.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmListAddsSwitchesOffAndDeletes() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and can take clicks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.add_alarm).performClick();
        // The add button only starts the editor; the test builds that activity itself from the
        // captured intent, so the editor gets the same extras.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(SetAlarm.class.getName(), edit.getComponent().getClassName());
        SetAlarm setAlarm = Robolectric.buildActivity(SetAlarm.class, edit).setup().get();
        TimePicker picker = (TimePicker) setAlarm.findViewById(R.id.time_picker);
        picker.setCurrentHour(6);
        picker.setCurrentMinute(45);
        // Saving must finish the editor; the new row reaches the main list asynchronously, hence
        // the wait below.
        setAlarm.findViewById(R.id.alarm_save).performClick();
        assertTrue(setAlarm.isFinishing());

        ListView list = (ListView) main.findViewById(R.id.alarms_list);
        // Both counts are needed: getCount can be 1 before the row view exists, and the switch and
        // long press below act on the child view.
        TestUtil.waitFor(() -> list.getCount() == 1 && list.getChildCount() == 1);
        // The adapter item is a cursor positioned on the row, which Alarm reads into its fields.
        Alarm alarm = new Alarm((android.database.Cursor) list.getAdapter().getItem(0));
        assertEquals(6, alarm.hour);
        assertEquals(45, alarm.minutes);
        assertTrue(alarm.enabled);

        ((Switch) list.getChildAt(0).findViewById(R.id.toggle_switch)).setChecked(false);
        // Toggling the row's switch writes through to the stored alarm at once, with no looper
        // idle in between.
        assertFalse(Alarms.getAlarm(mApp.getContentResolver(), alarm.id).enabled);

        // The long press opens a context menu as a list dialog; idle lets it show.
        assertTrue(list.getChildAt(0).performLongClick());
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        String deleteText = mApp.getString(R.string.delete_alarm);
        // The delete entry is found by its label rather than by position, so a reordered menu
        // still works; delete stays -1 if no label matches.
        int delete = -1;
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (deleteText.contentEquals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
                delete = i;
            }
        }
        // Choosing delete brings up a confirmation dialog, and its positive button performs the
        // deletion.
        shadowOf(menu).clickOnItem(delete);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TestUtil.waitFor(() -> list.getCount() == 0);
        // getAlarm gives null once the row is gone from the provider.
        assertEquals(null, Alarms.getAlarm(mApp.getContentResolver(), alarm.id));
    }

    @Test
    public void sleepButtonRecordsAndGoodNightCancelEndsTheNight() {
        // An alarm two hours ahead with bits 0 to 6 of the day mask set, so that skipping
        // tonight's ring still leaves a later one.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        Alarm alarm = new Alarm();
        alarm.hour = at.get(Calendar.HOUR_OF_DAY);
        alarm.minutes = at.get(Calendar.MINUTE);
        alarm.daysOfWeek = new Alarm.DaysOfWeek(0x7f);
        alarm.enabled = true;
        Alarms.addAlarm(mApp, alarm);
        // Kept so the test can later see that ending the night moved the next alert past this
        // time.
        long time = Alarms.calculateNextAlert(mApp, 0).time;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One click both starts the recording service with the START action and opens the
        // good-night screen.
        main.findViewById(R.id.sleep_log_button).performClick();
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(SleeprecService.class.getName(), start.getComponent().getClassName());
        assertEquals("com.velnenor.sleeprec.intent.action.START", start.getAction());
        Intent goodNight = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodNightActivity.class.getName(), goodNight.getComponent().getClassName());

        GoodNightActivity night = Robolectric.buildActivity(GoodNightActivity.class, goodNight).setup().get();
        // The good-night screen shows the next alarm as zero-padded hours and minutes; for example
        // 7 and 5 become 07:05.
        assertEquals(String.format("%02d:%02d", alarm.hour, alarm.minutes),
                ((TextView) night.findViewById(R.id.goodnight_alarm_text)).getText().toString());
        // Cancelling stops the recorder with the STOP action and skips the upcoming ring.
        night.findViewById(R.id.goodnight_cancel).performClick();
        assertEquals("com.velnenor.sleeprec.intent.action.STOP", shadowOf(mApp).getNextStartedService().getAction());
        // the night is over: this morning's alarm is skipped, tomorrow's stays
        assertTrue(Alarms.calculateNextAlert(mApp, 0).time > time);

        // The night ends by reopening the main screen on page 1 with a fragment tagged judge.
        Intent next = shadowOf(night).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity morning = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(1, ((ViewPager) morning.findViewById(R.id.main_pager)).getCurrentItem());
        assertNotNull(morning.getFragmentManager().findFragmentByTag("judge"));
    }

    /**
     * Inserts one sleep record with both ends stored as UTC ISO-8601 strings, the form the
     * provider's time columns hold.
     */
    private void record(DateTime start, DateTime end) {
        ContentValues values = new ContentValues();
        values.put("start_time", TimeUtils.getUtcInIso8601(start.withZone(DateTimeZone.UTC)));
        values.put("end_time", TimeUtils.getUtcInIso8601(end.withZone(DateTimeZone.UTC)));
        mApp.getContentResolver().insert(Records.CONTENT_URI, values);
    }

    @Test
    public void timetableShowsEachNightAndTheSpreadOfBedtimes() {
        // Two nights of seven hours each, 23:00 to 06:00 two days back and 23:30 to 06:30 ending
        // today.
        DateTime today = DateTime.now().withTime(6, 0, 0, 0);
        record(today.minusDays(2).withTime(23, 0, 0, 0), today.minusDays(1));
        record(today.minusDays(1).withTime(23, 30, 0, 0), today.withTime(6, 30, 0, 0));

        // launchIntent with 1 opens the pager on the timetable page, the same page index the
        // morning test expects.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.launchIntent(mApp, 1))
                .setup().get();
        ListView table = (ListView) main.findViewById(R.id.sleeplog_timetable);
        TestUtil.waitFor(() -> table.getAdapter() != null);
        // The table has 31 rows whatever is recorded; only rows holding slots count as nights.
        assertEquals(31, table.getCount());
        int nights = 0;
        for (int i = 0; i < table.getCount(); i++) {
            // one slot a recorded minute
            int minutes = ((LogSlots) table.getAdapter().getItem(i)).size();
            if (minutes > 0) {
                // 420 minutes with a tolerance of 2, allowing for how the slots fall at the two
                // ends of a night.
                assertEquals(7 * 60, minutes, 2);
                nights++;
            }
        }
        assertEquals(2, nights);
        // With two different bedtimes the bedtime score is computed and shown, so it differs from
        // 0.
        assertNotEquals("0", ((TextView) main.findViewById(R.id.bed_time_score_text)).getText().toString());
    }

    /**
     * Number of content observers on the records URI, used to see whether rebuilding the view
     * registers another one.
     */
    private int recordWatchers() {
        return shadowOf(mApp.getContentResolver()).getContentObservers(Records.CONTENT_URI).size();
    }

    @Test
    public void timetableViewMadeAgainWatchesOnceAndAnEarlierLoadOutlivesTheScreen() {
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks are queued in held instead of running, so the first load is still pending
        // when the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MainActivity.launchIntent(mApp, 1)).setup();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        Fragment timetable = null;
        // Finds the timetable fragment among those the pager added.
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof SleepLogTimeTableFragment) {
                timetable = fragment;
            }
        }
        int watchers = recordWatchers();
        // a pager lets the page go and takes it back: its view is made again, with a new load
        fragments.beginTransaction().detach(timetable).commitNow();
        fragments.beginTransaction().attach(timetable).commitNow();
        assertEquals(watchers, recordWatchers());

        // the screen is closed while the first load still runs
        controller.pause().stop().destroy();
        // The held loads run only after destroy; the test passes if finishing them and idling
        // afterwards throws nothing.
        for (Runnable task : held) {
            task.run();
        }
        idle();
    }
}
