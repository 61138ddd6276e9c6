/*
 * Covers the first-run flow: the pager's terms page, what accepting or refusing does, and the
 * replay mode that skips the terms. onLastPage builds the activity, checks that it has six pages,
 * and moves to the last one, where the accept and refuse buttons sit. Acceptance is kept in
 * SleepPartnerPrefs, and a later create reads it to finish at once and open TargetActivity.
 */
package com.velnenor.sleeppartner.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.velnenor.HostTestRunner;
import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.TargetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class WelcomeActivityTest {

    private static WelcomeActivity onLastPage() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // Six pages including the terms; the replay below has one fewer.
        assertEquals(6, pager.getAdapter().getCount());
        pager.setCurrentItem(5);
        // Idling lets the page change settle before buttons on the last page are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void acceptingTheTermsOpensTheMainScreenFromThenOn() {
        WelcomeActivity activity = onLastPage();
        activity.findViewById(R.id.button_accept).performClick();
        assertTrue(SleepPartnerPrefs.isTermsAccepted(RuntimeEnvironment.getApplication()));
        assertEquals(TargetActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Only create is run, because the stored acceptance is already enough for the activity to
        // finish and forward.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).create().get();
        assertTrue(again.isFinishing());
        assertEquals(TargetActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // the settings' introduction replays the pages without the terms
        Intent replay = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                .putExtra(WelcomeActivity.EXTRA_KEY_IGNORE_AGREEMENT, true);
        WelcomeActivity intro = Robolectric.buildActivity(WelcomeActivity.class, replay).setup().get();
        assertFalse(intro.isFinishing());
        // Five pages: the six of the first run minus the terms.
        assertEquals(5, ((ViewPager) intro.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void refusingTheTermsFinishes() {
        WelcomeActivity activity = onLastPage();
        activity.findViewById(R.id.button_refuse).performClick();
        assertTrue(activity.isFinishing());
        // Refusing starts no activity and leaves the terms unaccepted.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(SleepPartnerPrefs.isTermsAccepted(RuntimeEnvironment.getApplication()));
    }
}
