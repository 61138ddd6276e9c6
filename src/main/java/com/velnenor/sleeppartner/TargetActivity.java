/*
 * Main screen activity with a settings button and, when Util reports a questionnaire is due, a
 * questionnaire button. Creating it also asks OverlayService to start if needed. Each resume reads
 * two preference flags. If a questionnaire notification happened but was not yet consumed, the
 * activity marks it consumed, resets the badge, shows the questionnaire dialog and clears the
 * notification. The dialog reports its buttons back through the listener methods here. A positive
 * answer records the questionnaire as sent and opens a web form chosen by the device locale. The
 * menu opens settings or about.
 */
package com.velnenor.sleeppartner;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velnenor.sleeppartner.presenter.AboutActivity;
import com.velnenor.sleeppartner.presenter.QuestionnaireDialogFragment;
import com.velnenor.sleeppartner.presenter.SettingsActivity;
import com.velnenor.sleeppartner.presenter.SleepPartnerPrefs;
import com.velnenor.sleeppartner.service.OverlayService;
import com.velnenor.sleeprec.util.DebugLog;

import java.util.Locale;

/**
 * Implements the dialog listener so the questionnaire fragment's button choices arrive in
 * onDialogPositiveClick and onDialogNegativeClick.
 */
public class TargetActivity extends AppCompatActivity implements QuestionnaireDialogFragment.QuestionnaireDialogListener {

    /**
     * Form address opened when the default locale equals Locale.JAPAN; the next constant is used
     * for every other locale.
     */
    public final static String URL_FOR_QUESTIONNAIRE_JAP = "http://goo.gl/forms/YwOy1QITY8";
    public final static String URL_FOR_QUESTIONNAIRE_ENG = "http://goo.gl/forms/8UABubhKPk";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_target);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.setting_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });

        // Runs on every creation, including recreation after a configuration change;
        // OverlayService decides whether anything needs starting.
        OverlayService.startIfNeeded(getApplicationContext());

        // The button is made visible and given a click handler only in this case; otherwise it
        // keeps the visibility set by the layout.
        if (Util.isQuestionnaireNeeded(getApplicationContext())) {
            FloatingActionButton fqab = (FloatingActionButton) findViewById(R.id.questionnaire_fab);
            fqab.setVisibility(View.VISIBLE);
            fqab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.d("");
                    showQuestionnaireDialog();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // check if notification for something happened
        boolean happened = SleepPartnerPrefs.hasQuestionnaireNotificationBeenHappened(getApplicationContext());
        // Both flags are read on every resume, so coming back to the activity after a notification
        // shows the dialog once.
        boolean consumed = SleepPartnerPrefs.hasQuestionnaireNotificationBeenConsumed(getApplicationContext());

        DebugLog.d("happened=" + happened + " consumed=" + consumed);

        // if YES, consume the event
        if (happened && !consumed) {
            // For example, happened=true with consumed=false shows the dialog; the consumed flag
            // is then true, so later resumes skip it.
            consumeNotificationForQuestionnaire();
        }


    }

    private void consumeNotificationForQuestionnaire() {
        DebugLog.d("Show questionnaire dialog");

        // mark the notification as consumed
        SleepPartnerPrefs.setQuestionnaireNotificationConsumed(getApplicationContext(), true);
        // reset the badge
        BadgeHelper.updateBadge(0);
        // The consumed flag is already set before the dialog appears, so a resume while it is open
        // does not queue a second one.
        showQuestionnaireDialog();
        // The notification is cleared only after the dialog has been requested.
        Util.clearNotificationForQuestionnaire(getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_target, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
        }else if(id == R.id.action_about ){
            Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(intent);
        }

        // Handled items still fall through to the superclass call, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void showQuestionnaireDialog() {
        DialogFragment questionnaireDialog = new QuestionnaireDialogFragment();
        // Each call adds a new fragment under the tag "questionnaire"; both the button and a
        // notification on resume can reach this method.
        questionnaireDialog.show(getFragmentManager(), "questionnaire");

    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        DebugLog.d("");
        // YES code
        SleepPartnerPrefs.setQuestionnaireSent(getApplicationContext(), true);
        // Locale.equals compares language, country and variant, so a bare "ja" locale without a
        // country gets the other form, not the Japanese one.
        Locale locale = Locale.getDefault();
        if (Locale.JAPAN.equals(locale)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_FOR_QUESTIONNAIRE_JAP));
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_FOR_QUESTIONNAIRE_ENG));
            startActivity(intent);
        }

    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Declining changes no preferences, so the questionnaire-sent flag keeps its previous
        // value.
        DebugLog.d("");
        // NO code
    }
}
