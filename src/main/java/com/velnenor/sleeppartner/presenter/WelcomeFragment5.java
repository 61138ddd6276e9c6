/*
 * Shows the terms-of-use page, the last welcome page. Accept stores the accepted flag in
 * SleepPartnerPrefs, starts TargetActivity through the hosting WelcomeActivity, then finishes it.
 * Refuse only finishes, leaving the flag unset, so the welcome pages appear again on the next
 * start.
 */
package com.velnenor.sleeppartner.presenter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.sleeppartner.R;

/**
 * WelcomeFragment5 is a part of presenter in MVP model.
 */
public class WelcomeFragment5 extends Fragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.welcome_fragment_5, container, false);

        TextView legalTermOfUseText = ((TextView) v.findViewById(R.id.legal_terms_of_use));
        String termOfUse = getString(R.string.acceptance_box_terms_of_use);
        // The terms string is rendered as HTML, and LinkMovementMethod makes its links tappable
        // inside the TextView.
        legalTermOfUseText.setText(Html.fromHtml(termOfUse));
        legalTermOfUseText.setMovementMethod(LinkMovementMethod.getInstance());

        ((Button) v.findViewById(R.id.button_accept)).setOnClickListener(
            new View.OnClickListener() {
                // The flag is saved before launching, so the next start of WelcomeActivity skips
                // the pages. The cast requires this fragment to be hosted by WelcomeActivity.
                @Override
                public void onClick(View v) {
                    // Change status to AGREE_WITH_TERMS
                    SleepPartnerPrefs.setTermsAccepted(
                            getActivity().getApplicationContext(), true);
                    ((WelcomeActivity) getActivity()).lanunchMainActivity();
                    getActivity().finish();
                }
            }
        );

        ((Button) v.findViewById(R.id.button_refuse)).setOnClickListener(
            new View.OnClickListener() {
                // Finishing without saving leaves isTermsAccepted false, so WelcomeActivity does
                // not skip its pages on the next start.
                @Override
                public void onClick(View v) {
                    // Exit Sleep Partner if you don't agree with terms.
                    getActivity().finish();
                }
            }
        );

        final String appName = getString(R.string.app_name);
        // The app name fills the format argument of the explanation string.
        final String headerTitle =
                getString(R.string.acceptance_box_explanation_text, appName);
        ((TextView) v.findViewById(R.id.text_explanation)).setText(headerTitle);

        return v;
    }
}
