package com.velnenor.sleeppartner.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListView;

import com.velnenor.HostTestRunner;
import com.velnenor.sleepcare.ttsmanager.TtsDebugActivity;
import com.velnenor.sleeppartner.R;
import com.velnenor.sleeprec.TestUtil;
import com.velnenor.sleeprec.provider.SleeprecContract.UseHistories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(HostTestRunner.class)
public class DebugToolsTest {

    @Test
    public void dummyLogIsListedInTheSleepLogStrings() {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        debug.findViewById(R.id.button_add_dummy_sleep_log).performClick();
        Intent dummyIntent = shadowOf(debug).getNextStartedActivity();
        DummyLogActivity dummy = Robolectric.buildActivity(DummyLogActivity.class, dummyIntent).setup().get();
        dummy.findViewById(R.id.good_dummy_log).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        debug.findViewById(R.id.button_sleep_log_string).performClick();
        SleepLogDebugActivity log = Robolectric.buildActivity(SleepLogDebugActivity.class,
                shadowOf(debug).getNextStartedActivity()).setup().get();
        ListView list = (ListView) log.findViewById(R.id.sleep_log_debug_list_view);
        TestUtil.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(String.valueOf(list.getAdapter().getItem(0)).length() > 0);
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
        UseHistoryDebugActivity activity = Robolectric.buildActivity(UseHistoryDebugActivity.class).setup().get();
        ProviderDebugFragment fragment = (ProviderDebugFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.usehistory_debug_container);
        TestUtil.waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == 2);
        assertTrue(String.valueOf(fragment.getListAdapter().getItem(0)).startsWith("1:"));
    }

    @Test
    public void ttsStartSpeaksTheTypedText() {
        TtsDebugActivity activity = Robolectric.buildActivity(TtsDebugActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.tts_edittext)).setText("good night");
        activity.findViewById(R.id.tts_start_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        ShadowTextToSpeech engine = shadowOf(tts);
        // the host's engine reports that it is ready
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("good night", engine.getLastSpokenText());
    }
}
