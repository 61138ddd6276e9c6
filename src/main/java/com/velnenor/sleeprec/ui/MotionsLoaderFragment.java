/*
 * Fragment base that loads all motion entries of one recording, identified by the RECORD_ID
 * argument, through a LoaderManager loader and passes the loader's lifecycle to subclass hooks. A
 * content observer on the motions URI marks the loader's content as changed, so edits to that data
 * trigger a reload. onAttach must supply the context before onCreate builds the observer and
 * callbacks. onActivityCreated starts the first load, and onDestroy unregisters the observer and
 * destroys the loader.
 */
package com.velnenor.sleeprec.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.velnenor.sleeprec.content.MotionEntries;
import com.velnenor.sleeprec.content.MotionEntry;
import com.velnenor.sleeprec.provider.SleeprecContract;

import java.lang.ref.WeakReference;

public abstract class MotionsLoaderFragment extends Fragment {

    protected Context mContext;
    private ContentObserver mChangeObserver;
    private LoaderManager mLoaderManager;
    private MotionsLoaderCallbacks mLoaderCallbacks;

    protected MotionsLoaderFragment() {
    }

    /**
     * Stores the application context, which stays valid across activity recreation; onCreate and
     * onDestroy both dereference it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null) {
            mContext = activity.getApplicationContext();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoaderManager = getLoaderManager();
        mLoaderCallbacks = new MotionsLoaderCallbacks(this);
        mChangeObserver = new ChangeObserver(mContext);
        registerChangeObserver();
    }

    private void registerChangeObserver() {
        ContentResolver resolver = mContext.getContentResolver();
        // With notifyForDescendants set to true, changes to URIs beneath the motions URI also
        // reach the observer.
        resolver.registerContentObserver(SleeprecContract.Motions.CONTENT_URI, true, mChangeObserver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadRecord();
    }

    /**
     * Restarts an existing loader so new arguments take effect, or creates one the first time.
     * onLoadStarted receives the loader looked up before that call, so on the first load it gets
     * null.
     */
    protected void loadRecord() {
        Loader<MotionEntries> loader = mLoaderManager.getLoader(MotionsLoader.ID);
        Bundle args = getArguments();
        if (loader != null) {
            mLoaderManager.restartLoader(MotionsLoader.ID, args, mLoaderCallbacks);
        } else {
            mLoaderManager.initLoader(MotionsLoader.ID, args, mLoaderCallbacks);
        }
        onLoadStarted(loader);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterChangeObserver();
        destroyLoader();
    }

    private void unregisterChangeObserver() {
        ContentResolver resolver = mContext.getContentResolver();
        resolver.unregisterContentObserver(mChangeObserver);
    }

    /**
     * Does nothing when no loader with MotionsLoader.ID exists.
     */
    protected void destroyLoader() {
        Loader<MotionEntries> loader = mLoaderManager.getLoader(MotionsLoader.ID);
        if (loader != null) {
            mLoaderManager.destroyLoader(MotionsLoader.ID);
        }
    }

    protected abstract void onLoadStarted(Loader<MotionEntries> loader);

    protected abstract void onLoadFinished(Loader<MotionEntries> loader, MotionEntries entries);

    protected abstract void onLoaderReset(Loader<MotionEntries> loader);

    /**
     * The fragment is referenced weakly so pending callbacks do not keep it alive; results
     * arriving after it has been collected are dropped.
     */
    private static final class MotionsLoaderCallbacks implements
            LoaderManager.LoaderCallbacks<MotionEntries> {

        private WeakReference<MotionsLoaderFragment> mFragment;
        private Context mContext;

        /**
         * Must be built while the fragment is attached, since getActivity supplies the context
         * handed to every loader.
         */
        public MotionsLoaderCallbacks(MotionsLoaderFragment fragment) {
            Activity activity = fragment.getActivity();
            mContext = activity.getApplicationContext();
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public Loader<MotionEntries> onCreateLoader(int id, Bundle args) {
            // getArguments must be non-null; a Bundle without RECORD_ID reads as record 0.
            long recordId = args.getLong(Argument.RECORD_ID);
            return new MotionsLoader(mContext, recordId);
        }

        @Override
        public void onLoadFinished(Loader<MotionEntries> loader, MotionEntries entries) {
            MotionsLoaderFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.onLoadFinished(loader, entries);
            }
        }

        @Override
        public void onLoaderReset(Loader<MotionEntries> loader) {
            MotionsLoaderFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.onLoaderReset(loader);
            }
        }
    }

    private static final class MotionsLoader extends AsyncTaskLoader<MotionEntries> {

        private static final int ID = 0x11;

        /**
         * Set after the first forceLoad, so later starts reload only when takeContentChanged
         * reports a change that was flagged while the loader was stopped.
         */
        private boolean mLoaded;
        private long mRecordId;

        public MotionsLoader(Context context, long recordId) {
            super(context);
            mLoaded = false;
            mRecordId = recordId;
        }

        @Override
        protected void onStartLoading() {
            if (!mLoaded || takeContentChanged()) {
                forceLoad();
                mLoaded = true;
            }
        }

        /**
         * Runs on the loader's worker thread. Rows of the record are read in ascending order of
         * SQLite datetime(start_time), one MotionEntry per row. A null cursor yields an empty
         * result, and the finally block closes the cursor even if MotionEntry.fromCursor throws.
         */
        @Override
        public MotionEntries loadInBackground() {
            ContentResolver resolver = getContext().getContentResolver();
            MotionEntries entries = new MotionEntries();
            Cursor cursor = null;
            try {
                String selection = "record_id=?";
                String[] selectionArgs = { String.valueOf(mRecordId) };
                String sortOrder = "datetime(start_time) ASC";
                cursor = resolver.query(SleeprecContract.Motions.CONTENT_URI, null, selection,
                        selectionArgs, sortOrder);
                if (cursor == null) {
                    return entries;
                }
                while (cursor.moveToNext()) {
                    entries.add(MotionEntry.fromCursor(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return entries;
        }

        /**
         * Cancels an in-flight load when the loader stops. mLoaded stays true, so the next start
         * reloads only after a content change.
         */
        @Override
        protected void onStopLoading() {
            cancelLoad();
        }
    }

    /**
     * An inner class so it can reach the fragment's LoaderManager; its main-looper handler
     * delivers onChange on the main thread, where the LoaderManager is used.
     */
    private final class ChangeObserver extends ContentObserver {

        public ChangeObserver(Context context) {
            super(new Handler(context.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange) {
            // The older callback forwards to the URI variant with a null URI, which that variant
            // does not read.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // onContentChanged reloads at once when the loader is started; otherwise it sets the
            // flag that onStartLoading checks.
            Loader<MotionEntries> loader = mLoaderManager.getLoader(MotionsLoader.ID);
            if (loader != null) {
                loader.onContentChanged();
            }
        }
    }

    public static final class Argument {

        public static final String RECORD_ID = "record_id";

        private Argument() {
        }
    }
}
