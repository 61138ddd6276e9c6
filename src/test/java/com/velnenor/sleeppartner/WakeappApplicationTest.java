/*
 * Checks that the test runner starts the app's own Application class, and that Joda-Time's zone
 * provider was replaced by one reading zones from resources that still resolves a named zone.
 */
package com.velnenor.sleeppartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.velnenor.HostTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class WakeappApplicationTest {

    @Test
    public void applicationStartsWithJodaZonesFromItsResources() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WakeappApplication);
        // JodaTimeAndroid.init put its resource-backed provider in place of the jar's own.
        assertEquals("ResourceZoneInfoProvider", DateTimeZone.getProvider().getClass().getSimpleName());
        // Looking a zone up by id shows that the provider can load zone data.
        assertEquals("Asia/Tokyo", DateTimeZone.forID("Asia/Tokyo").getID());
    }
}
