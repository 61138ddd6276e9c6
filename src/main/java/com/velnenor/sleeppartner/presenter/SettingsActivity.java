/*
 * Settings screen activity whose content is a new SettingsFragment from getFragment.
 */
package com.velnenor.sleeppartner.presenter;

import android.app.Fragment;

/**
 * Activity class for Setting window.
 */
public class SettingsActivity extends AbstractSettingsActivity {

    @Override
    protected Fragment getFragment() {
        return new SettingsFragment();
    }
}
