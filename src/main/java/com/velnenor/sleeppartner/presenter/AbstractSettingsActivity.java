package com.velnenor.sleeppartner.presenter;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * A screen that shows one framework fragment, given by its subclass, as its whole content.
 */
public abstract class AbstractSettingsActivity extends Activity {

    protected abstract Fragment getFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, getFragment())
                    .commit();
        }
    }
}
