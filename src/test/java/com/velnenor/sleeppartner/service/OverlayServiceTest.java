/*
 * Drives OverlayService by hand. startIfNeeded and update only request the service, so each test
 * takes the started intent, feeds it to a ServiceController and then idles the looper. Windows are
 * read through the shadow window manager and broadcasts through the application shadow, with
 * helpers that count views by type and look for an action. Before the sleep target the overlay
 * shows two coloured filter windows and no bubbles. After the target, bubbles appear, and destroy
 * removes every window. calcDiff and Etv are checked against fixed clocks and durations.
 */
package com.velnenor.sleeppartner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.txusballesteros.bubbles.BubbleLayout;
import com.velnenor.HostTestRunner;
import com.velnenor.sleeppartner.presenter.SleepPartnerPrefs;
import com.velnenor.sleeppartner.presenter.view.overlayanime.Etv;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(HostTestRunner.class)
public class OverlayServiceTest {

    /**
     * Every view the service has added to the window manager, as the shadow records them.
     */
    private static List<View> windows(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }

    private static int count(List<View> views, Class<?> type) {
        int n = 0;
        for (View view : views) {
            // isInstance also counts subclasses of the given type.
            n += type.isInstance(view) ? 1 : 0;
        }
        return n;
    }

    /**
     * Searches every broadcast sent so far, not only the latest.
     */
    private static boolean broadcast(Application app, String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void overlayFiltersBeforeBedtimeAndBubblesAfter() {
        Application app = RuntimeEnvironment.getApplication();
        SleepPartnerPrefs.setEnableOverlayFilter(app, true);
        // A target thirty minutes ahead, with the filter enabled, puts the test before bedtime.
        SleepPartnerPrefs.saveSleepTarget(app, DateTime.now().plusMinutes(30));

        // Only the start request is issued here; the controller below runs it.
        OverlayService.startIfNeeded(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), start.getComponent().getClassName());
        ServiceController<OverlayService> service =
                Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(broadcast(app, OverlayService.ACTION_ENABLED));
        int filters = 0;
        for (View view : windows(app)) {
            // Filter windows are told apart by a ColorDrawable background; each must be visible
            // with non-zero alpha so that it tints.
            if (view.getBackground() instanceof ColorDrawable) {
                assertTrue(Color.alpha(((ColorDrawable) view.getBackground()).getColor()) > 0);
                assertEquals(View.VISIBLE, view.getVisibility());
                filters++;
            }
        }
        assertEquals(2, filters);
        assertEquals(0, count(windows(app), BubbleLayout.class));

        // half an hour after bedtime the sheep come
        SleepPartnerPrefs.saveSleepTarget(app, DateTime.now().minusMinutes(30));
        OverlayService.update(app);
        // The update's intent goes to the same running service, so the change applies to a live
        // overlay.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(count(windows(app), BubbleLayout.class) > 0);

        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy none of the service's windows remain.
        assertEquals(0, windows(app).size());
        assertTrue(broadcast(app, OverlayService.ACTION_DISABLED));
    }

    @Test
    public void diffToATargetAfterMidnightCountsAcrossIt() {
        Application app = RuntimeEnvironment.getApplication();
        DateTime evening = new DateTime(2026, 12, 16, 23, 45);
        // The saved target is on another day; only its time of day counts, and the difference runs
        // to the next 00:30.
        SleepPartnerPrefs.saveSleepTarget(app, new DateTime(2026, 12, 1, 0, 30));
        try {
            DateTimeUtils.setCurrentMillisFixed(evening.getMillis());
            // 23:45 to 00:30 is 45 minutes across midnight.
            assertEquals(45, OverlayService.calcDiff(app).getStandardMinutes());
            DateTimeUtils.setCurrentMillisFixed(evening.plusMinutes(75).getMillis());
            // 75 minutes later it is 01:00, thirty minutes past the target, so the difference is
            // negative.
            assertEquals(-30, OverlayService.calcDiff(app).getStandardMinutes());
        } finally {
            // Joda's fixed clock is global, so it is released in finally.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void countdownHiddenFarFromBedtimeShowsAgainWithinThreeHours() {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout overlay = new FrameLayout(app);
        Etv countdown = new Etv(app);
        countdown.inflate(LayoutInflater.from(app), overlay);
        // 200 minutes is more than three hours (180), so the countdown is hidden and draw returns
        // false.
        assertFalse(countdown.draw(false, Duration.standardMinutes(200)));
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // 170 minutes is within three hours, so the parent is shown again.
        assertTrue(countdown.draw(false, Duration.standardMinutes(170)));
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }
}
