/*
 * Drives the debug screens end to end under Robolectric: each test builds an activity, clicks
 * through it, and reads the result back from the content provider, a list adapter or a
 * text-to-speech shadow. A click does not launch the next screen by itself. The test takes the
 * recorded intent with getNextStartedActivity and builds the next activity from it. Results that
 * are posted back later are awaited with TestUtil.waitFor, which keeps idling the main looper
 * until the condition holds or ten seconds pass. The counts asserted, such as one list item or two
 * history rows, assume the rows each test inserts are the only ones present.
 */
package com.velnenor.sleeppartner.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListView;

import com.velnenor.HostTestRunner;
import com.velnenor.sleepcare.ttsmanager.TtsDebugActivity;
import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.presenter.LogSlots;
import com.velnenor.sleeprec.TestUtil;
import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.provider.SleeprecContract.Records;
import com.velnenor.sleeprec.provider.SleeprecContract.UseHistories;
import com.velnenor.sleeprec.util.TimeUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(HostTestRunner.class)
public class DebugToolsTest {

    @Test
    public void dummyLogIsListedInTheSleepLogStrings() {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        debug.findViewById(R.id.button_add_dummy_sleep_log).performClick();
        // The click only records the start request with the shadow, and DummyLogActivity is then
        // built from that same intent, so any extras the debug screen puts on it reach the dummy
        // screen.
        Intent dummyIntent = shadowOf(debug).getNextStartedActivity();
        DummyLogActivity dummy = Robolectric.buildActivity(DummyLogActivity.class, dummyIntent).setup().get();
        dummy.findViewById(R.id.good_dummy_log).performClick();
        // Runs anything the click posted to the main looper before the provider is queried below.
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = dummy.getContentResolver().query(Records.CONTENT_URI, null, null, null, null);
        // Only the first row is read; the list further down is expected to hold exactly one entry,
        // which ties back to this single record.
        c.moveToFirst();
        SleepRecord record = SleepRecord.fromCursor(c);
        c.close();
        // last night's targets: to bed at 23:00, up at 07:00
        assertTrue(record.getTargetBedInTime().isBefore(record.getTargetWakeUpTime()));

        debug.findViewById(R.id.button_sleep_log_string).performClick();
        SleepLogDebugActivity log = Robolectric.buildActivity(SleepLogDebugActivity.class,
                shadowOf(debug).getNextStartedActivity()).setup().get();
        ListView list = (ListView) log.findViewById(R.id.sleep_log_debug_list_view);
        // The adapter exists only once the load has posted back, so the wait checks for a non-null
        // adapter before reading its count.
        TestUtil.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // String.valueOf keeps the check independent of the item type; it only asks that the
        // rendered entry is not empty.
        assertTrue(String.valueOf(list.getAdapter().getItem(0)).length() > 0);
    }

    @Test
    public void sleepLogGraphShowsANightFromTheFirstDaysMidnight() {
        Application app = RuntimeEnvironment.getApplication();
        // Local midnight thirty days back becomes the first day the graph covers; the record then
        // runs from that midnight to 14:00 the same day.
        DateTime first = DateTime.now().minusDays(30).withTime(0, 0, 0, 0);
        ContentValues values = new ContentValues();
        // Both times are moved to UTC before formatting, so the stored strings hold UTC instants
        // of the local midnight and local 14:00. The record goes straight through the resolver
        // with just these two columns.
        values.put("start_time", TimeUtils.getUtcInIso8601(first.withZone(DateTimeZone.UTC)));
        values.put("end_time", TimeUtils.getUtcInIso8601(first.withTime(14, 0, 0, 0).withZone(DateTimeZone.UTC)));
        app.getContentResolver().insert(Records.CONTENT_URI, values);

        SleepLogDebugActivity graph = Robolectric.buildActivity(SleepLogDebugActivity.class,
                SleepLogDebugActivity.launchGraphIntent(app)).setup().get();
        ListView list = (ListView) graph.findViewById(R.id.sleep_log_debug_list_view);
        TestUtil.waitFor(() -> list.getAdapter() != null);
        // A non-empty first LogSlots means the night starting at the first day's midnight was
        // placed into slots of the first row.
        assertTrue(((LogSlots) list.getAdapter().getItem(0)).size() > 0);
    }

    @Test
    public void useHistoryListShowsEachRow() {
        Application app = RuntimeEnvironment.getApplication();
        for (int type = 1; type <= 2; type++) {
            ContentValues values = new ContentValues();
            values.put("time_stamp", "2026-12-16T22:00:00.000");
            values.put("type", type);
            app.getContentResolver().insert(UseHistories.CONTENT_URI, values);
        }
        // setup runs create, start and resume. recreate then tears the activity down and rebuilds
        // it as on a configuration change.
        ActivityController<UseHistoryDebugActivity> controller =
                Robolectric.buildActivity(UseHistoryDebugActivity.class).setup();
        // turned: the list comes back once, not twice
        controller.recreate();
        UseHistoryDebugActivity activity = controller.get();
        // A single fragment after the rebuild shows the restored fragment is reused, not added a
        // second time.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        ProviderDebugFragment fragment = (ProviderDebugFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.usehistory_debug_container);
        // Two items, one for each row inserted above.
        TestUtil.waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == 2);
        // The first item's text begins with "1:", which fits both the first row's id and its type,
        // since each is 1 here.
        assertTrue(String.valueOf(fragment.getListAdapter().getItem(0)).startsWith("1:"));
    }

    @Test
    public void ttsStartSpeaksTheTypedTextUntilTheScreenGoes() {
        // The controller is kept so the test can later drive the activity through pause, stop and
        // destroy.
        ActivityController<TtsDebugActivity> controller = Robolectric.buildActivity(TtsDebugActivity.class).setup();
        TtsDebugActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.tts_edittext)).setText("good night");
        activity.findViewById(R.id.tts_start_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow keeps the most recently created TextToSpeech, which is the engine the start
        // click made.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        ShadowTextToSpeech engine = shadowOf(tts);
        // the host's engine reports that it is ready
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The text is read after onInit has been called, so the check covers speech given once the
        // engine reports ready.
        assertEquals("good night", engine.getLastSpokenText());
        controller.pause().stop().destroy();
        // Tearing the screen down must also shut the engine down, or it would outlive the activity
        // that made it.
        assertTrue(engine.isShutdown());
    }
}
