/*
 * Hosts the app's main screen by swapping fragments in a single container. The records list is
 * shown first with no back stack entry. Clicking a record replaces the list with a chart fragment
 * for that record's id, added to the back stack so Back returns to the list. Every swap goes
 * through showFragment, which commits only while mTransactionAllowed is true. The lifecycle
 * callbacks set that flag to true in onCreate and onResume, and to false in onSaveInstanceState
 * and onStop.
 */
package com.velnenor.sleeprec.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velnenor.sleeprec.R;
import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.util.DebugLog;

/**
 * A first activity to show SleepRecords, and launch sub-screens such as records detail.
 * @see SleepChartFragment
 */
public class SleeprecActivity extends ActionBarActivity implements FragmentManager.OnBackStackChangedListener,
        RecordsFragment.RecordsItemListener {

    private Context mContext;

    private FragmentManager mFragmentManager;
    /**
     * Gates fragment commits. The framework throws if commit() runs after the activity state has
     * been saved, so showFragment skips the swap while this flag is false.
     */
    private boolean mTransactionAllowed = false;

    private ActionBar mActionBar;
    private Toolbar mToolbar;

    /**
     * Builds an explicit intent for this activity, with no extras.
     */
    public static Intent launchIntent(Context context) {
        Intent intent = new Intent(context, SleeprecActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_sleeprec);
        mTransactionAllowed = true;
        mContext = getApplicationContext();

        mFragmentManager = getSupportFragmentManager();
        mFragmentManager.addOnBackStackChangedListener(this);

        // Setup toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();

        // On recreation the fragment manager restores the fragments itself, so the list is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            showRecordsFragment();
        }
    }

    @Override
    protected void onResume() {
        DebugLog.d("");
        super.onResume();
        mTransactionAllowed = true;
    }

    @Override
    public void onPause() {
        DebugLog.d("");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mTransactionAllowed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onCreate.
        mFragmentManager.removeOnBackStackChangedListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before the superclass saves state, so no swap is attempted between saving state
        // and the next onResume.
        mTransactionAllowed = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void showRecordsFragment() {
        RecordsFragment fragment =
                (RecordsFragment) mFragmentManager.findFragmentByTag(RecordsFragment.TAG);
        if (fragment == null) {
            fragment = RecordsFragment.newInstance();
        }
        showFragment(fragment, RecordsFragment.TAG, false);
    }

    private void showMotionChartFragment(long recordId) {
        SleepChartFragment fragment =
                (SleepChartFragment) mFragmentManager.findFragmentByTag(SleepChartFragment.TAG);
        // A fragment found by tag is reused as it is and keeps its own arguments. Only a new
        // fragment gets recordId, stored under "record_id".
        if (fragment == null) {
            fragment = SleepChartFragment.newInstance();
            Bundle args = new Bundle();
            args.putLong("record_id", recordId);
            fragment.setArguments(args);
        }
        showFragment(fragment, SleepChartFragment.TAG, true);
    }

    private void showFragment(Fragment fragment, String tag, boolean addToStack) {
        // The swap is skipped, not queued, when commits are blocked or the fragment is already
        // visible, so a click during that time does nothing.
        if (isFragmentTransactionAllowed() && !fragment.isVisible()) {
            FragmentTransaction transaction = mFragmentManager.beginTransaction()
                    .replace(R.id.container_view, fragment, tag);
            if (addToStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        }
    }

    private boolean isFragmentTransactionAllowed() {
        return mTransactionAllowed;
    }

    @Override
    public void onBackStackChanged() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sleeprec, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action; all other items go to the superclass.
        return id == R.id.action_settings ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onRecordsItemClicked(View v, int position, SleepRecord record) {
        showMotionChartFragment(record.getId());
    }
}
