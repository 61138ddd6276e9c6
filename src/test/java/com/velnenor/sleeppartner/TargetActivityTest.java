/*
 * Exercises the target screen. On first start it creates a wake-up alarm in the background, and
 * its switches enable that alarm, the log-receiving preference and the overlay service. Background
 * saves are held in a list and run by hand, so the test can see the screen both before and after
 * the alarm exists. A second test checks that the 12-hour time picker turns AM into PM when the
 * minute wheel wraps.
 */
package com.velnenor.sleeppartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velnenor.HostTestRunner;
import com.velnenor.sleeppartner.bases.Alarm;
import com.velnenor.sleeppartner.bases.Alarms;
import com.velnenor.sleeppartner.presenter.SleepPartnerPrefs;
import com.velnenor.sleeppartner.presenter.view.WakeappTimePicker;
import com.velnenor.sleeppartner.service.OverlayService;
import com.velnenor.sleeprec.util.SleepRecPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(HostTestRunner.class)
public class TargetActivityTest {

    @Test
    public void firstStartCreatesTheWakeUpAlarmThatTheSwitchesDrive() {
        Application app = RuntimeEnvironment.getApplication();
        // the first save of the wake-up alarm is held back until the switch was tried without it
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        TargetActivity activity = Robolectric.buildActivity(TargetActivity.class).setup().get();
        SwitchCompat wakeUp = (SwitchCompat) activity.findViewById(R.id.target_wake_up_switch);
        // With no stored alarm yet, the switch refuses to turn on, the disable view stays visible
        // and log receiving stays off.
        wakeUp.setChecked(true);
        assertFalse(wakeUp.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.target_wake_up_disable_view).getVisibility());
        assertFalse(SleepRecPrefs.getReceiveLogEnabled(app));

        for (Runnable task : held) {
            task.run();
        }
        // Running the held save and then the main looper delivers the save's result, so the new
        // alarm id is in the preferences.
        shadowOf(Looper.getMainLooper()).idle();
        int id = SleepPartnerPrefs.getWakeUpAlarmId(app);
        Alarm alarm = Alarms.getAlarm(app.getContentResolver(), id);
        assertNotNull(alarm);
        // The default wake-up alarm is 07:00 and is created disabled.
        assertEquals(7, alarm.hour);
        assertEquals(0, alarm.minutes);
        assertFalse(alarm.enabled);

        // Now the switch enables the alarm and makes it the next alert; it also turns log
        // receiving on and hides the disable view.
        wakeUp.setChecked(true);
        assertTrue(Alarms.getAlarm(app.getContentResolver(), id).enabled);
        assertEquals(id, Alarms.calculateNextAlert(app, 0).id);
        assertTrue(SleepRecPrefs.getReceiveLogEnabled(app));
        assertEquals(View.GONE, activity.findViewById(R.id.target_wake_up_disable_view).getVisibility());

        ((SwitchCompat) activity.findViewById(R.id.target_sleep_switch)).setChecked(true);
        // The sleep switch stores the overlay-filter preference and starts OverlayService.
        assertTrue(SleepPartnerPrefs.isEnableOverlayFilter(app));
        assertEquals(OverlayService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void minutesWrappingPastNoonTurnTheTwelveHourMarker() {
        Application app = RuntimeEnvironment.getApplication();
        // Forces 12-hour display so that the picker shows an AM/PM marker.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        TargetActivity activity = Robolectric.buildActivity(TargetActivity.class).setup().get();
        WakeappTimePicker picker = (WakeappTimePicker) activity.findViewById(R.id.target_sleep_time_picker);
        // 11:59 is before noon, so the marker reads AM.
        picker.setValue(11, 59);
        TextView marker = (TextView) picker.findViewById(R.id.am_pm);
        assertEquals("AM", marker.getText().toString());

        // the minute wheel scrolled from 59 to 0, as the wheel reports it
        NumberPicker minutes = (NumberPicker) picker.findViewById(R.id.numpicker_minutes);
        minutes.setValue(0);
        // NumberPicker.setValue does not call the change listener, so the listener is taken from
        // its private field and called with old 59 and new 0, as a scroll would call it.
        NumberPicker.OnValueChangeListener wheel = ReflectionHelpers.getField(minutes, "mOnValueChangeListener");
        wheel.onValueChange(minutes, 59, 0);
        // A wrap from 59 to 0 carries one hour, so 11 becomes 12; that crosses noon and turns AM
        // into PM.
        assertEquals(12, picker.getHours());
        assertEquals("PM", marker.getText().toString());
    }
}
