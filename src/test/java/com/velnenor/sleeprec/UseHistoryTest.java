/*
 * Checks that a user-present broadcast (the device being unlocked) leads to a stored use-history
 * row of type 1 only while the receive-log preference is on. The broadcast is delivered, the
 * services it starts are run by hand, and the resulting rows are counted through the provider.
 */
package com.velnenor.sleeprec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.velnenor.sleeprec.provider.SleeprecContract.UseHistories;
import com.velnenor.sleeprec.sensor.UseHistorySaver;
import com.velnenor.sleeprec.util.SleepRecPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.velnenor.HostTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class UseHistoryTest {

    private int userPresent(boolean receiveLog) {
        Application app = RuntimeEnvironment.getApplication();
        SleepRecPrefs.setReceiveLogEnabled(app, receiveLog);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Idling the main looper delivers the broadcast. Robolectric only records the services it
        // starts, so the loop below builds each one and handles its intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(UseHistorySaver.class, service).create().handleIntent();
        }
        Cursor c = app.getContentResolver().query(UseHistories.CONTENT_URI, null, "type=?",
                new String[]{"1"}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void userPresentIsStoredOnlyWhenReceiveLogIsOn() {
        assertEquals(0, userPresent(false));
        // The count is cumulative within the test. The 1 here shows that the first call stored
        // nothing and this call stored exactly one row.
        assertEquals(1, userPresent(true));
    }
}
