package com.velnenor.sleeprec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the app keeps a few process-wide singletons that hold the first Context they get;
 * each Robolectric test has a new Application, so HostTestRunner clears them before it starts.
 */
public final class TestUtil {

    private static final String[][] SINGLETONS = {
            {"com.velnenor.sleeprec.provider.util.RecordsHelper", "sHelper"},
            {"com.velnenor.sleeprec.provider.SleeprecProvider$DatabaseHelper", "sInstance"},
            {"com.velnenor.sleeprec.Settings", "sSettings"},
            {"com.velnenor.sleeprec.SleepRecorder", "sRecorder"},
            {"com.velnenor.sleeppartner.BadgeHelper", "sInstance"},
    };

    private TestUtil() {
    }

    public static void resetSingletons() {
        for (String[] singleton : SINGLETONS) {
            try {
                Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds: background tasks post their results there. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
