/*
 * Base fragment that owns one CursorLoader over the records content URI, sorted newest start
 * first, and hands its results to subclasses. The loader manager and callbacks are created in
 * onCreate. The loader is started or restarted by loadRecords from onActivityCreated and destroyed
 * in onDestroy. Callbacks reach the fragment only through a weak reference, and subclasses react
 * through onLoadStarted, onLoadFinished and onLoaderReset.
 */
package com.velnenor.sleeprec.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.provider.SleeprecContract;

import java.lang.ref.WeakReference;

public abstract class RecordsLoaderFragment extends Fragment {

    private LoaderManager mLoaderManager;

    private RecordsLoaderCallbacks mLoaderCallbacks;

    protected Context mContext;

    protected RecordsLoaderFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null) {
            // The application context is kept rather than the activity; subclasses read mContext
            // from their own onCreate, which runs after this.
            mContext = activity.getApplicationContext();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained once here; loadRecords and destroyLoader both use it, so onCreate must run
        // before either.
        mLoaderManager = getLoaderManager();
        mLoaderCallbacks = new RecordsLoaderCallbacks(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadRecords();
    }

    protected void loadRecords() {
        Loader<Cursor> loader = mLoaderManager.getLoader(RecordsLoader.ID);
        Bundle args = new Bundle();
        // An existing loader, such as when onActivityCreated runs again for a retained instance,
        // is restarted to query afresh; otherwise a new one is created.
        if (loader != null) {
            mLoaderManager.restartLoader(RecordsLoader.ID, args, mLoaderCallbacks);
        } else {
            mLoaderManager.initLoader(RecordsLoader.ID, args, mLoaderCallbacks);
        }
        // loader is the value looked up before initLoader, so it is null on the very first load.
        onLoadStarted(loader);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyLoader();
    }

    protected void destroyLoader() {
        Loader<SleepRecord> loader = mLoaderManager.getLoader(RecordsLoader.ID);
        if (loader != null) {
            mLoaderManager.destroyLoader(RecordsLoader.ID);
        }
    }

    protected abstract void onLoadStarted(Loader<Cursor> loader);

    protected abstract void onLoadFinished(Loader<Cursor> loader, Cursor records);

    protected abstract void onLoaderReset(Loader<Cursor> loader);

    private static final class RecordsLoader extends CursorLoader {

        /**
         * The single loader id shared by getLoader, initLoader, restartLoader and destroyLoader.
         */
        private static final int ID = 1;

        public RecordsLoader(Context context) {
            // No projection, selection or selection arguments: every column of every record is
            // queried.
            super(context,
                    SleeprecContract.Records.CONTENT_URI,
                    null, null, null, createSortOrder());
        }

        private static String createSortOrder() {
            // SQLite datetime() parses start_time so rows sort by time, newest start first.
            return "datetime(start_time) DESC";
        }
    }

    private static final class RecordsLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Weak, so a pending loader callback does not keep the fragment reachable; once it has
         * been collected, results are dropped.
         */
        private WeakReference<RecordsLoaderFragment> mFragment;

        private Context mContext;

        public RecordsLoaderCallbacks(RecordsLoaderFragment fragment) {
            // Requires an attached activity, which holds when this is built from onCreate.
            Activity activity = fragment.getActivity();
            // Keep the application context and only a weak reference to the fragment.
            mContext = activity.getApplicationContext();
            mFragment = new WeakReference<RecordsLoaderFragment>(fragment);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new RecordsLoader(mContext);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            RecordsLoaderFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.onLoadFinished(loader, data);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            RecordsLoaderFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.onLoaderReset(loader);
            }
        }
    }
}
