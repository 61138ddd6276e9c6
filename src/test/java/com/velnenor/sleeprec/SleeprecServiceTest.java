/*
 * Tests the recording service and the helpers around it: a full start, record and stop run, the
 * settings listener list, the light sleep watch and the accelerometer's fallback. runService
 * stands in for the host by delivering the intent the app sent to the controller. sendMotion feeds
 * synthetic accelerometer events straight to the registered listeners. The recording run adds an
 * accelerometer before the service starts, then waits on the provider until states are written.
 * LightSleepNotifier's background work is held in a list through an overridden AsyncTask executor,
 * so the test decides when it runs relative to start and stop.
 */
package com.velnenor.sleeprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.sleeprec.provider.SleeprecContract.Motions;
import com.velnenor.sleeprec.provider.SleeprecContract.Records;
import com.velnenor.sleeprec.provider.SleeprecContract.States;
import com.velnenor.sleeprec.sensor.WakefulAccelerometer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.velnenor.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(HostTestRunner.class)
public class SleeprecServiceTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Runs the service for one intent the app sent, as the host would. */
    public static void runService(ServiceController<SleeprecService> controller, Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails at once if the app requested no service start.
        assertNotNull(intent);
        // Start id is always 1, and each intent arrives as a new command.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the host accelerometer's readings at 15 Hz: minutes of a swing of the given size. */
    public static void sendMotion(Application app, long startNanos, int minutes, float amplitude) {
        SensorManager manager = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // minutes * 60 * 15 events at 15 Hz, so three minutes is 2700 readings.
        for (int i = 0; i < minutes * 60 * 15; i++) {
            // x swings as a sine of the given amplitude, while y stays fixed and z stays near
            // gravity.
            float[] values = {amplitude * (float) Math.sin(i * 0.3), 0.1f, 9.8f};
            SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, values)
                    .setTimestamp(startNanos + i * 66_666_667L).build();
            // Events go straight to the listeners the app registered, with no real sensor timing.
            sensors.sendSensorEventToListeners(event);
        }
    }

    public static void addAccelerometer(Application app) {
        SensorManager manager = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        // Registers an accelerometer so that getDefaultSensor finds one.
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void recordingStoresRecordMotionsAndStates() {
        addAccelerometer(mApp);
        ServiceController<SleeprecService> controller = Robolectric.buildService(SleeprecService.class).create();
        // start only sends the intent; runService then delivers it to the controller made above.
        SleeprecService.start(mApp);
        runService(controller, mApp);
        assertTrue(SleepRecorder.getInstance(mApp).isRunning());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        // Three minutes of motion, starting one second in, at amplitude 0.5.
        sendMotion(mApp, 1_000_000_000L, 3, 0.5f);
        SleeprecService.stop(mApp);
        runService(controller, mApp);

        // States appear some time after the stop, so the test waits for at least one before
        // reading the record.
        TestUtil.waitFor(() -> count(States.CONTENT_URI) > 0);
        Cursor record = mApp.getContentResolver().query(Records.CONTENT_URI, null, null, null, null);
        // One run makes exactly one record, with both start and end times filled in.
        assertEquals(1, record.getCount());
        record.moveToFirst();
        assertNotNull(record.getString(record.getColumnIndexOrThrow("start_time")));
        assertNotNull(record.getString(record.getColumnIndexOrThrow("end_time")));
        record.close();
        // Three minutes of readings must yield at least five motion rows.
        assertTrue(count(Motions.CONTENT_URI) >= 5);
        assertTrue(!SleepRecorder.getInstance(mApp).isRunning());
    }

    private int count(android.net.Uri uri) {
        Cursor c = mApp.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void serviceStateListenerMayRemoveItselfWhileTheOthersAreTold() {
        final Settings settings = Settings.getInstance(mApp);
        final List<Boolean> heard = new ArrayList<>();
        settings.addSettingsListener(new Settings.SettingsListener() {
            @Override
            public void onServiceStateChanged(boolean enabled) {
                // Removing itself during the callback must not keep the second listener from being
                // told.
                settings.removeSettingsListener(this);
            }
        });
        // heard collects each value the listener receives.
        settings.addSettingsListener(heard::add);
        settings.setServiceEnabled(true);
        // Exactly one call, carrying true.
        assertEquals(1, heard.size());
        assertTrue(heard.get(0));
    }

    @Test
    public void lightSleepWatchIsStartedOnceAndEndsWhenStoppedBeforeItsThreshold() {
        List<Runnable> held = new ArrayList<>();
        // Tasks are queued in held instead of running, so the test chooses when the threshold work
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        LightSleepNotifier notifier = new LightSleepNotifier(mApp);
        notifier.startObserve(1, Long.MAX_VALUE, new byte[0]);
        // A second start while the first is pending must not add a second observer.
        notifier.startObserve(1, Long.MAX_VALUE, new byte[0]);
        runHeld(held);
        // One content observer on motions once the held work has run.
        assertEquals(1, motionObservers());
        notifier.stopObserve();
        assertEquals(0, motionObservers());

        // stopped while the threshold is still being worked out: nothing is watched afterwards
        notifier.startObserve(1, Long.MAX_VALUE, new byte[0]);
        // The stop comes before the held task runs.
        notifier.stopObserve();
        runHeld(held);
        // The late task registers nothing after the stop.
        assertEquals(0, motionObservers());
    }

    private static void runHeld(List<Runnable> held) {
        // Runs the tasks in submission order on the test thread, then idles so anything they
        // posted runs too.
        for (Runnable task : held) {
            task.run();
        }
        // Cleared so that a later call does not run them twice.
        held.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int motionObservers() {
        return shadowOf(mApp.getContentResolver()).getContentObservers(Motions.CONTENT_URI).size();
    }

    /** A sensor hub that has a FIFO but turns down batched listeners. */
    @Implements(SensorManager.class)
    public static class BatchRefusingSensorManager extends ShadowSensorManager {
        /**
         * Only the registerListener form that takes maxLatency, the batched one, is refused; the
         * other forms keep ShadowSensorManager's behaviour.
         */
        @Implementation
        @Override
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate,
                int maxLatency, Handler handler) {
            return false;
        }
    }

    @Test
    @Config(shadows = BatchRefusingSensorManager.class)
    public void accelerometerFallsBackToPlainReadingsWhenBatchingIsRefused() {
        addAccelerometer(mApp);
        SensorManager manager = (SensorManager) mApp.getSystemService(Application.SENSOR_SERVICE);
        // A FIFO of 3000 events makes the sensor look able to batch, so batching is attempted and
        // then refused by the shadow.
        ReflectionHelpers.setField(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), "mFifoMaxEventCount", 3000);
        WakefulAccelerometer accelerometer = new WakefulAccelerometer(mApp);
        accelerometer.start(SensorManager.SENSOR_DELAY_UI, true);
        // One listener after the refusal shows that a plain registration took the batched one's
        // place.
        assertEquals(1, shadowOf(manager).getListeners().size());
        accelerometer.destroy();
    }
}
