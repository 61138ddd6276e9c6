/*
 * Runs the subclass's CursorLoader through the loader manager. Each time a cursor is delivered, it
 * turns every row into one string with createDebugString and shows them as a one-line-per-item
 * list.
 */
package com.velnenor.sleeppartner.debug;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the rows of a provider query, one line each, as its subclass writes them.
 */
public abstract class ProviderDebugFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    abstract CursorLoader getCursorLoader(Context context);

    abstract String createDebugString(Cursor cursor);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 makes a later call reuse the existing loader instead of starting a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return getCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<String> lines = new ArrayList<>();
        // A delivered cursor may already have been read, so it is rewound before the loop visits
        // each row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            lines.add(createDebugString(cursor));
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The lines are plain strings; the list is emptied once the loader's data is dropped.
        setListAdapter(null);
    }
}
