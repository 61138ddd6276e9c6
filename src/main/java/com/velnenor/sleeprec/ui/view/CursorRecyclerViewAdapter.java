package com.velnenor.sleeprec.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView.Adapter over the rows of a Cursor. Item ids are the rows' _id.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final Context mContext;

    private Cursor mCursor;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
    }

    /**
     * Binds the row the cursor has been moved to, which is the adapter position.
     */
    public abstract void onBindViewHolder(VH holder, Context context, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("No row at position " + position);
        }
        onBindViewHolder(holder, mContext, mCursor);
    }

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mCursor.getColumnIndexOrThrow(BaseColumns._ID));
        }
        return RecyclerView.NO_ID;
    }

    /**
     * Puts in a new cursor and returns the old one for the caller to close; null when the same
     * cursor is given again, so that the caller does not close the one in use.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }
}
