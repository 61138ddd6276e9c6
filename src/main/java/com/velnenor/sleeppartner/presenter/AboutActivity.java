/*
 * Supplies the about screen: getFragment hands AbstractSettingsActivity an AboutFragment. That
 * fragment loads preferences from the about_fragment XML, shows the app's version name as the
 * software-version summary and handles clicks on two entries. Terms of use opens the web page in
 * an external viewer, and open source starts AboutDetailActivity with the open-source key in the
 * PREFS_KEY extra.
 */
package com.velnenor.sleeppartner.presenter;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import com.velnenor.sleeppartner.R;

public class AboutActivity extends AbstractSettingsActivity {

    // String definition
    private static final String KEY_PERSONAL_DATA = "title_personal_data";
    private static final String KEY_TERMS_OF_USE = "title_terms_of_use";
    private static final String KEY_PRIVACY_POLICY = "title_privacy_policy";
    /**
     * This value and the extra key must equal the copies in AboutDetailActivity, which compares
     * the received extra with this value.
     */
    private static final String KEY_OPEN_SOURCE = "title_open_source";
    private static final String KEY_SOFTWEAR_VER = "title_software_version";

    // Web page URLs
    private static final String URL_TERMS_OF_USE = "http://www.vendor.example/terms-of-use-applications";
    private static final String URL_PRIVACY_POLICY = "http://www.vendor.example/privacy";

    // Bundle key
    private static final String EXTRA_PREFS_KEY_DATA = "PREFS_KEY";

    @Override
    protected Fragment getFragment() {
        return new AboutFragment();
    }

    public static class AboutFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.about_fragment);

            // findPreference returns null for a key absent from the XML, so these two keys and the
            // version key must exist there or onCreate throws NullPointerException.
            findPreference(KEY_TERMS_OF_USE).setOnPreferenceClickListener(this);
            findPreference(KEY_OPEN_SOURCE).setOnPreferenceClickListener(this);

            Preference pref = findPreference(KEY_SOFTWEAR_VER);
            String versionName = getVersionName(getActivity().getApplicationContext());
            pref.setSummary(versionName);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final String prefsKey = preference.getKey();

            // Terms of use
            if (KEY_TERMS_OF_USE.equals(prefsKey)) {
                openBrowser(URL_TERMS_OF_USE);
            } else if (KEY_OPEN_SOURCE.equals(prefsKey)) {
                Intent intent = new Intent(this.getActivity(), AboutDetailActivity.class);
                intent.putExtra(EXTRA_PREFS_KEY_DATA, KEY_OPEN_SOURCE);
                startActivity(intent);
            }
            // Returning true marks every click as handled, including preferences with no branch
            // above.
            return true;
        }

        /**
         * Open browser with url
         */
        private void openBrowser(String linkUrl) {
            // Empty or null URLs are skipped. When no app can view the URI, the
            // ActivityNotFoundException is swallowed, so the click does nothing.
            if (!TextUtils.isEmpty(linkUrl)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // do nothing.
                }
            }
        }

        /**
         * Get software version
         */
        private String getVersionName(Context context) {
            PackageManager manager = context.getPackageManager();
            String ver = "";
            try {
                // Flags 0 requests only the basic package info. If the lookup fails, the stack
                // trace is printed and the empty string becomes the summary.
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                ver = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return ver;
        }
    }

}
