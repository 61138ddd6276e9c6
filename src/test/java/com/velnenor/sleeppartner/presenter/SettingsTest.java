/*
 * Exercises the settings and about screens through their preference fragments and the custom
 * dialog preferences. The outcome is read from preference summaries, the dialog's seek bar and
 * SleepPartnerPrefs. fragmentOf idles the main looper before its lookup so the activity's fragment
 * transaction has run. The volume case builds its preference directly from a Robolectric attribute
 * set and makes the media player fail on a resource, so the dialog view is created without playing
 * anything.
 */
package com.velnenor.sleeppartner.presenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.SeekBar;

import com.velnenor.HostTestRunner;
import com.velnenor.sleeppartner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(HostTestRunner.class)
public class SettingsTest {

    private static PreferenceFragment fragmentOf(android.app.Activity activity) {
        // Fragment transactions run on the main looper, so without this idle findFragmentById
        // would find nothing yet.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void snoozeSummaryAndFilterColourAreStored() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceFragment settings = fragmentOf(Robolectric.buildActivity(SettingsActivity.class).setup().get());

        ListPreference snooze = (ListPreference) settings.findPreference("snooze_duration");
        // Before any change the summary shows the ten-minute default.
        assertEquals("10 minutes", snooze.getSummary());
        // The change listener is called directly with the new value, as the list would on a pick;
        // it is what rewrites the summary.
        snooze.getOnPreferenceChangeListener().onPreferenceChange(snooze, "5");
        assertEquals("5 minutes", snooze.getSummary());

        CustomColorTypeDialogPreference colour = (CustomColorTypeDialogPreference)
                settings.findPreference(app.getString(R.string.key_settings_cutting_color));
        // Clicking through the screen opens the dialog, which the shadow then hands back as the
        // latest one.
        colour.performClick(settings.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(7);
        // The value is stored on the positive button, so the saved filter type matches the seek
        // bar's 7.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, SleepPartnerPrefs.getBlueLightFilterType(app));
    }

    @Test
    public void musicVolumePreferenceSetsTheMusicStream() {
        Application app = RuntimeEnvironment.getApplication();
        // the sample cannot be read: the dialog goes on without sound
        ShadowMediaPlayer.addException(DataSource.toDataSource(app,
                Uri.parse("android.resource://" + app.getPackageName() + "/2131231180")), new IOException());
        CustomVolumeDialogPreference volume = new CustomVolumeDialogPreference(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.streamType, "music").build());
        // onCreateDialogView is called directly; no dialog is shown, only its view is built.
        SeekBar seekbar = (SeekBar) volume.onCreateDialogView().findViewById(R.id.seekbar);
        // the host's music stream has 15 steps, its alarm stream 7
        assertEquals(15, seekbar.getMax());
    }

    @Test
    public void aboutShowsTheVersion() {
        PreferenceFragment about = fragmentOf(Robolectric.buildActivity(AboutActivity.class).setup().get());
        // The version string is compared exactly and must follow the build's version.
        assertEquals("0.4.B.0.1", about.findPreference("title_software_version").getSummary());
    }
}
