/*
 * Shows the open-source licence text when launched with the PREFS_KEY extra equal to the
 * open-source key. With any other key, no extras or no such extra, the about_detail layout is
 * shown unchanged.
 */
package com.velnenor.sleeppartner.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.velnenor.sleeppartner.R;

public class AboutDetailActivity extends Activity {

    // String definition
    private static final String KEY_OPEN_SOURCE = "title_open_source";

    // Bundle key
    private static final String EXTRA_PREFS_KEY_DATA = "PREFS_KEY";

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_detail);

        TextView textView = (TextView)findViewById(R.id.detail_main_text);
        String key = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            key = extras.getString(EXTRA_PREFS_KEY_DATA);
        }

        if (KEY_OPEN_SOURCE.equals(key)) {
            // Update title
            setTitle(R.string.settings_about_title_open_source);

            // Update main text
            textView.setSingleLine(false);
            // Html.fromHtml parses the HTML string and toString drops its formatting, leaving
            // plain text for a multi-line view at 14 sp.
            String lic = Html.fromHtml(getResources().getString(R.string.license_text)).toString();
            textView.setText(lic);
            textView.setTextSize(14);
        }
    }
}
