/*
 * Keeps per-item selection for a RecyclerView and ties it to a contextual action mode. Selection
 * is stored by adapter position in a boolean map. When the adapter has stable ids it is also
 * stored by item id, and a counter tracks the count for adapters without them. setChoiceMode must
 * be enabled before setItemSelected has any effect; selecting an item starts the action mode
 * through a helper, and a bridging callback forwards events to the registered listener, updates
 * visible holders and ends the mode once nothing is selected. While the mode runs, holder visuals
 * are reapplied as children attach and cleared as they detach, and selection plus the mode flag
 * are parceled across state saves.
 */
package com.velnenor.sleeprec.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Checkable;

/**
 * A RecyclerView that has the ability to select one or several items.
 * For implementing an action mode
 * {@link #setMultiChoiceModeListener(MultiChoiceModeListener)} should be called
 * with a configured {@link MultiChoiceModeListener}.
 * {@link #setMultiChoiceModeListener(SupportMultiChoiceModeListener)}
 * can be used to add action mode to an ActionBarActivity.
 * <br />
 * For implementing selection behaviour for the item views,
 * implement {@link android.widget.Checkable},
 * or for API 11+ make use of the activated state, by using
 * {@link SelectableViewHolder}.
 */
public class SelectableRecyclerView extends RecyclerView {
    /**
     * Selection flag per adapter position; entries set back to false stay as keys, so its size
     * counts positions touched, not positions selected. Created when choice mode is enabled or
     * taken from saved state.
     */
    private SparseBooleanArray mSelectionStates;
    /**
     * Maps a selected item's stable id to the adapter position it had when selected; deselecting
     * removes the entry, so its size is the selected count. Exists only once choice mode meets an
     * adapter with stable ids, or after restore.
     */
    private LongSparseArray<Integer> mSelectedIdStates;
    /**
     * Count used when the adapter lacks stable ids; it moves only when a position's flag actually
     * flips.
     */
    private int mSelectedItemCount;
    /**
     * Taken from the adapter on each setAdapter or swapAdapter call and picks which store
     * getSelectedItemCount and onDestroySelectedStates read.
     */
    private boolean mAdapterHasStableIds;
    /**
     * Gate for setItemSelected, isItemSelected and getSelectedItemIds; turning it off keeps stored
     * selections but hides them from those methods.
     */
    private boolean mChoiceMode = false;
    /**
     * Wraps whichever action mode is running; its isStarted result decides whether attach and
     * detach touch holder visuals.
     */
    private ActionModeHelper mActionMode;
    // Selection states are not updated when the adapter data changes.
    private AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }
    };

    public SelectableRecyclerView(Context context) {
        this(context, null);
    }

    public SelectableRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The helper is built once from this context, so the choice between framework and support
     * action mode is fixed for the life of the view.
     */
    public SelectableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mActionMode = new ActionModeHelper(context);
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        // Holder visuals are only synced while an action mode runs.
        if (mActionMode.isStarted()) {
            final ViewHolder holder = getChildViewHolder(child);
            if (holder instanceof SelectableViewHolder) {
                final SelectableViewHolder selectableHolder = (SelectableViewHolder) holder;
                // A holder with no adapter position yields -1, which has no key and so reads as
                // unselected.
                final int position = holder.getAdapterPosition();
                final boolean selected = mSelectionStates.get(position);
                selectableHolder.setSelected(selected);
            }
        }
    }

    @Override
    public void onChildDetachedFromWindow(View child) {
        super.onChildDetachedFromWindow(child);
        // Clearing the visual state on detach keeps a recycled holder from showing a selection
        // after it is rebound to another position; the stored flag is reapplied when the item
        // attaches again.
        if (mActionMode.isStarted()) {
            final ViewHolder holder = getChildViewHolder(child);
            if (holder instanceof SelectableViewHolder) {
                final SelectableViewHolder selectableHolder = (SelectableViewHolder) holder;
                if (selectableHolder.isSelected()) {
                    selectableHolder.setSelected(false);
                }
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        // Only a running mode in choice mode is recorded, so restore restarts the mode just when
        // it was showing.
        ss.actionMode = mChoiceMode && mActionMode.isStarted();
        if (mSelectionStates != null) {
            // Cloned so later edits to the live map do not alter the saved state before it is
            // parceled.
            ss.selectionStates = mSelectionStates.clone();
        }

        if (mSelectedIdStates != null) {
            // Copied entry by entry into a fresh map, for the same reason as the clone above.
            final LongSparseArray<Integer> idStates = new LongSparseArray<Integer>();
            final int count = mSelectedIdStates.size();
            for (int i = 0; i < count; i++) {
                idStates.put(mSelectedIdStates.keyAt(i), mSelectedIdStates.valueAt(i));
            }
            ss.selectedIdStates = idStates;
        }

        ss.selectedItemCount = mSelectedItemCount;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects a state produced by this class's onSaveInstanceState.
        final SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        // Null means no position map was saved, so the current one is kept.
        if (ss.selectionStates != null) {
            mSelectionStates = ss.selectionStates;
        }

        // An empty id map is parceled as count zero and read back as null, so an empty saved map
        // leaves the current one in place.
        if (ss.selectedIdStates != null) {
            mSelectedIdStates = ss.selectedIdStates;
        }

        mSelectedItemCount = ss.selectedItemCount;

        // Selections are restored before the mode restarts, so attach callbacks can reapply them;
        // the restart only takes effect if a listener has already been set.
        if (ss.actionMode) {
            mActionMode.start();
        }

        // Lays the children out again with the restored selection.
        requestLayout();
    }

    @Override
    public void swapAdapter(RecyclerView.Adapter adapter, boolean removeAndRecycleExistingViews) {
        // Must run before super so that super.getAdapter still returns the old adapter to
        // unregister from.
        onAdapterChange(adapter);
        super.swapAdapter(adapter, removeAndRecycleExistingViews);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Same order as in swapAdapter.
        onAdapterChange(adapter);
        super.setAdapter(adapter);
    }

    /**
     * Moves the observer to the new adapter and drops every selection, since stored positions and
     * ids belonged to the old data. With a null adapter only the unregister and the clearing
     * happen, and mAdapterHasStableIds keeps its previous value.
     */
    private void onAdapterChange(RecyclerView.Adapter adapter) {
        final RecyclerView.Adapter oldAdapter = super.getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mObserver);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
            mAdapterHasStableIds = adapter.hasStableIds();

            // Choice mode enabled earlier with an adapter lacking stable ids leaves the id map
            // null; it is created here once a stable-id adapter arrives.
            if (mChoiceMode && mAdapterHasStableIds && mSelectedIdStates == null) {
                mSelectedIdStates = new LongSparseArray<>();
            }
        }

        if (mSelectionStates != null) {
            mSelectionStates.clear();
        }

        if (mSelectedIdStates != null) {
            mSelectedIdStates.clear();
        }

        mSelectedItemCount = 0;
    }

    public int getSelectedItemCount() {
        // With stable ids the id map's size is the count: selecting positions 2 and 5, then
        // deselecting 2, leaves one id, so 1 is returned. Otherwise the counter is used.
        return mAdapterHasStableIds ? mSelectedIdStates.size() : mSelectedItemCount;
    }

    public boolean isItemSelected(int position) {
        // Returns false outside choice mode even while flags are still stored, and for positions
        // never touched.
        return mChoiceMode && mSelectionStates != null ? mSelectionStates.get(position) : false;
    }

    /**
     * Returns selected ids in ascending order, since LongSparseArray keeps its keys sorted;
     * positions are not included.
     */
    public long[] getSelectedItemIds() {
        final long[] ids;
        // Without choice mode, or without stable ids to keep, no ids are reported.
        if (!mChoiceMode || mSelectedIdStates == null) {
            ids = new long[0];
        } else {
            final LongSparseArray<Integer> idStates = mSelectedIdStates;
            final int count = idStates.size();
            ids = new long[count];
            for (int i = 0; i < count; i++) {
                ids[i] = idStates.keyAt(i);
            }
        }
        return ids;
    }

    /**
     * Empties both stores in place rather than dropping them and zeroes the counter; holder
     * visuals are left as they are.
     */
    private void clearSelections() {
        if (mSelectionStates != null) {
            mSelectionStates.clear();
        }

        if (mSelectedIdStates != null) {
            mSelectedIdStates.clear();
        }

        mSelectedItemCount = 0;
    }

    /**
     * Both overloads hand the listener to the helper; a listener must be set before a selection
     * can start an action mode.
     */
    public void setMultiChoiceModeListener(MultiChoiceModeListener l) {
        mActionMode.setMultiChoiceModeListener(l);
    }

    public void setMultiChoiceModeListener(SupportMultiChoiceModeListener l) {
        mActionMode.setMultiChoiceModeListener(l);
    }

    /**
     * Records one position's selection and notifies the running action mode; nothing happens
     * unless choice mode is on.
     */
    public void setItemSelected(int position, boolean selected) {
        if (mChoiceMode) {
            // Selecting starts the mode first so the notification below reaches the listener; a
            // deselect never starts it.
            if (selected && mChoiceMode && !mActionMode.isStarted()) {
                mActionMode.start();
            }

            final RecyclerView.Adapter adapter = getAdapter();

            // Read before the put so the counter changes only on a real flip.
            final boolean oldValue = mSelectionStates.get(position);
            mSelectionStates.put(position, selected);

            if (mSelectedIdStates != null && adapter.hasStableIds()) {
                if (selected) {
                    // The position is stored against the item id; a deselect removes the entry
                    // rather than storing false.
                    mSelectedIdStates.put(adapter.getItemId(position), position);
                } else {
                    mSelectedIdStates.delete(adapter.getItemId(position));
                }
            }

            // Example: selecting position 4 twice raises the count from 0 to 1 only once, and a
            // later deselect brings it back to 0.
            if (oldValue != selected) {
                if (selected) {
                    mSelectedItemCount++;
                } else {
                    mSelectedItemCount--;
                }
            }

            // Without a listener the mode never starts, so no notification is sent and holder
            // visuals are not updated here. Deselecting the last item lets the bridging callback
            // finish the mode.
            if (mActionMode.isStarted()) {
                final long id = adapter.getItemId(position);
                mActionMode.onItemSelectedStateChanged(position, id, selected);
            }

            // Skipped while a layout pass is running, so calls made from within layout do not
            // request another pass.
            if (!isInLayout()) {
                requestLayout();
            }
        }
    }

    /**
     * Enabling prepares the stores, drops any earlier selection and makes the view long-clickable;
     * disabling only flips the flag and leaves the stores and long-click as they are.
     */
    public void setChoiceMode(boolean enable) {
        mChoiceMode = enable;
        if (mChoiceMode) {
            if (mSelectionStates == null) {
                mSelectionStates = new SparseBooleanArray(0);
            }

            final RecyclerView.Adapter adapter = getAdapter();
            // The id map needs an adapter with stable ids; if no adapter is set yet,
            // onAdapterChange creates the map later.
            if (mSelectedIdStates == null && adapter != null && adapter.hasStableIds()) {
                mSelectedIdStates = new LongSparseArray<Integer>(0);
            }

            clearSelections();
            setLongClickable(true);
        }
    }

    /**
     * Hides the split between framework and support action modes: with an ActionBarActivity
     * context the support variant is used, otherwise View.startActionMode. A mode counts as
     * started while its reference is non-null, and destroy clears that reference.
     */
    private final class ActionModeHelper {
        private android.view.ActionMode mActionMode;
        private ActionMode mSupportActionMode;
        private ActionBarActivity mCompatActivity;
        /**
         * Single bridging callback that holds the user listeners; created lazily by either setter.
         */
        private MultiSelector mMultiSelector;

        public ActionModeHelper(Context context) {
            if (context instanceof ActionBarActivity) {
                mCompatActivity = (ActionBarActivity) context;
            }
        }

        /**
         * Both setters share one MultiSelector, so a later call keeps the other listener type in
         * place.
         */
        public void setMultiChoiceModeListener(MultiChoiceModeListener l) {
            if (mMultiSelector == null) {
                mMultiSelector = new MultiSelector();
            }
            mMultiSelector.setListener(l);
        }

        public void setMultiChoiceModeListener(SupportMultiChoiceModeListener l) {
            if (mMultiSelector == null) {
                mMultiSelector = new MultiSelector();
            }
            mMultiSelector.setListener(l);
        }

        public void start() {
            // Without a listener nothing starts and isStarted stays false.
            if (mMultiSelector != null && mMultiSelector.hasListener()) {
                if (mCompatActivity == null) {
                    // The returned reference serves as the started flag; a null result leaves the
                    // mode unstarted.
                    mActionMode = startActionMode(mMultiSelector);
                } else {
                    mSupportActionMode = mCompatActivity.startSupportActionMode(mMultiSelector);
                }
            }
        }

        /**
         * Ends the mode variant that matches the context; finishing leads to onDestroyActionMode
         * on the callback.
         */
        public void finish() {
            if (mCompatActivity == null) {
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            } else {
                if (mSupportActionMode != null) {
                    mSupportActionMode.finish();
                }
            }
        }

        /**
         * Called from the callback's onDestroyActionMode so isStarted turns false once the mode is
         * gone.
         */
        public void destroy() {
            if (mCompatActivity == null) {
                mActionMode = null;
            } else {
                mSupportActionMode = null;
            }
        }

        public boolean isStarted() {
            return mCompatActivity == null ? mActionMode != null : mSupportActionMode != null;
        }

        /**
         * Passes the current mode so the listener and the auto-finish check act on the running
         * instance.
         */
        public void onItemSelectedStateChanged(int position, long id, boolean selected) {
            if (mMultiSelector != null) {
                if (mCompatActivity == null) {
                    mMultiSelector.onItemSelectedStateChanged(mActionMode, position, id, selected);
                } else {
                    mMultiSelector.onItemSelectedStateChanged(mSupportActionMode, position, id, selected);
                }
            }
        }
    }

    /**
     * Updates only a holder currently bound at that position; items off screen get their state
     * when they attach.
     */
    protected void onItemSelectedStateChanged(int position, boolean selected) {
        final ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder instanceof SelectableViewHolder) {
            ((SelectableViewHolder) holder).setSelected(selected);
        }
    }

    /**
     * Unselects visible holders and must run before the stores are emptied, since it reads them.
     * With stable ids only selected ids are visited; otherwise every recorded position is visited,
     * including ones set back to false, and only holders that are selected change.
     */
    protected void onDestroySelectedStates() {
        if (mAdapterHasStableIds) {
            final int count = mSelectedIdStates.size();
            for (int i = 0; i < count; i++) {
                final long id = mSelectedIdStates.keyAt(i);
                // Items not currently laid out give no holder, which the instanceof check skips.
                final ViewHolder holder = findViewHolderForItemId(id);
                if (holder instanceof SelectableViewHolder) {
                    final SelectableViewHolder selectableHolder = (SelectableViewHolder) holder;
                    selectableHolder.setSelected(false);
                }
            }
        } else {
            final int size = mSelectionStates.size();
            for (int i = 0; i < size; i++) {
                final int position = mSelectionStates.keyAt(i);
                final ViewHolder holder = findViewHolderForPosition(position);
                if (holder instanceof SelectableViewHolder) {
                    final SelectableViewHolder selectableHolder = (SelectableViewHolder) holder;
                    if (selectableHolder.isSelected()) {
                        selectableHolder.setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * Bridges both callback interfaces to the user listeners and adds the view's own bookkeeping:
     * long-click is off while the mode is shown, visible holders follow each selection change, the
     * mode ends when nothing is selected, and every selection is dropped on destroy. Framework
     * callbacks go to mListener and support callbacks to mSupportListener.
     */
    class MultiSelector implements MultiChoiceModeListener, SupportMultiChoiceModeListener {
        private MultiChoiceModeListener mListener;
        private SupportMultiChoiceModeListener mSupportListener;

        public void setListener(MultiChoiceModeListener l) {
            mListener = l;
        }

        public void setListener(SupportMultiChoiceModeListener l) {
            mSupportListener = l;
        }

        public boolean hasListener() {
            return mListener != null || mSupportListener != null;
        }

        // SelectableRecyclerView.MultiChoiceModeListener

        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            // Long-click is turned off only if the listener agreed to create the mode.
            final boolean ret = mListener.onCreateActionMode(mode, menu);
            if (ret) {
                setLongClickable(false);
            }
            return ret;
        }

        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            return mListener.onPrepareActionMode(mode, menu);
        }

        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            return mListener.onActionItemClicked(mode, item);
        }

        public void onDestroyActionMode(android.view.ActionMode mode) {
            mListener.onDestroyActionMode(mode);
            // The helper's reference is cleared before the teardown, so isStarted is already false
            // while holders and stores are reset.
            mActionMode.destroy();
            destroyViewState();
            setLongClickable(true);
        }

        public void onItemSelectedStateChanged(android.view.ActionMode mode, int position, long id,
                                               boolean selected) {
            mListener.onItemSelectedStateChanged(mode, position, id, selected);
            SelectableRecyclerView.this.onItemSelectedStateChanged(position, selected);
            // Deselecting the last item ends the mode, which leads to onDestroyActionMode and a
            // full reset.
            if (getSelectedItemCount() == 0) {
                mode.finish();
            }
        }

        // SelectableRecyclerView.SupportMultiChoiceModeListener

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Same steps as the framework variant above.
            final boolean ret = mSupportListener.onCreateActionMode(mode, menu);
            if (ret) {
                setLongClickable(false);
            }
            return ret;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mSupportListener.onPrepareActionMode(mode, menu);
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mSupportListener.onActionItemClicked(mode, item);
        }

        public void onDestroyActionMode(ActionMode mode) {
            mSupportListener.onDestroyActionMode(mode);
            mActionMode.destroy();
            destroyViewState();
            setLongClickable(true);
        }

        public void onItemSelectedStateChanged(ActionMode mode, int position, long id,
                                               boolean selected) {
            mSupportListener.onItemSelectedStateChanged(mode, position, id, selected);
            SelectableRecyclerView.this.onItemSelectedStateChanged(position, selected);
            if (getSelectedItemCount() == 0) {
                mode.finish();
            }
        }

        /**
         * Order matters: holders are unselected while the stores still name them, then the stores
         * are emptied and a layout is requested.
         */
        private void destroyViewState() {
            onDestroySelectedStates();
            clearSelections();
            requestLayout();
        }
    }

    /**
     * Framework action-mode callback extended with a per-item selection event that carries
     * position and item id.
     */
    public interface MultiChoiceModeListener extends android.view.ActionMode.Callback {
        void onItemSelectedStateChanged(android.view.ActionMode mode, int position, long id,
                                        boolean checked);
    }

    /**
     * Support-library counterpart of the interface above.
     */
    public interface SupportMultiChoiceModeListener extends ActionMode.Callback {
        void onItemSelectedStateChanged(ActionMode mode, int position, long id,
                                        boolean checked);
    }

    /**
     * Abstract implementation of a RecyclerView.ViewHolder that is customized
     * to provide (de)activation and checked states when using an action view
     * in SelectableRecyclerView that has choice mode enabled.
     */
    public static class SelectableViewHolder extends RecyclerView.ViewHolder {
        /**
         * Stored selection, set even where neither a Checkable view nor the activated state
         * applies; isSelected returns this flag, not the view state.
         */
        private boolean mSelected;

        public SelectableViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * A Checkable item view wins over the activated state. setActivated exists from API 11,
         * hence the device version check; below that only the stored flag changes. The callbacks
         * fire only when the view state really changes.
         */
        public void setSelected(boolean selected) {
            // Stored before the view checks, so isSelected reflects the request even when the view
            // already matched.
            this.mSelected = selected;

            if (itemView instanceof Checkable) {
                final Checkable checkableView = (Checkable) itemView;
                final boolean checked = checkableView.isChecked();
                if (checked != selected) {
                    checkableView.setChecked(selected);
                    onCheckedStateChanged(selected);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final boolean activated = itemView.isActivated();
                if (selected != activated) {
                    itemView.setActivated(selected);
                    onActivatedStateChanged(selected);
                }
            }
        }

        public boolean isSelected() {
            return this.mSelected;
        }

        /**
         * Hook for subclasses, called only after a Checkable item view's state was actually
         * changed.
         */
        protected void onCheckedStateChanged(boolean checked) {
        }

        /**
         * Hook for subclasses, called only after the item view's activated state was actually
         * changed.
         */
        protected void onActivatedStateChanged(boolean activated) {
        }
    }

    /**
     * Abstract implementation of a RecyclerView.Adapter that is customized to use a
     * {@link SelectableRecyclerView.SelectableViewHolder} to provide (de)activation and checked
     * states when using an action view in a {@link SelectableRecyclerView} that has choice mode
     * enabled.
     *
     * @see android.support.v7.widget.RecyclerView.Adapter
     */
    public static abstract class Adapter<VH extends SelectableViewHolder>
            extends RecyclerView.Adapter<VH> {

    }

    /**
     * Abstract implementation of a CursorRecyclerViewAdapter that is customized to use a
     * {@link SelectableRecyclerView.SelectableViewHolder} to provide (de)activation and checked
     * states when using an action view in a {@link SelectableRecyclerView} that has choice mode
     * enabled.
     *
     * @see CursorRecyclerViewAdapter
     */
    public static abstract class CursorAdapter<VH extends SelectableViewHolder>
            extends CursorRecyclerViewAdapter<VH> {

        /**
         * Initialize the adapter with a Cursor
         */
        public CursorAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }
    }

    /**
     * Parcelable form of the selection state; the Parcel constructor reads fields in exactly the
     * order writeToParcel writes them, so both must change together.
     */
    private static final class SavedState extends BaseSavedState {
        boolean actionMode;
        SparseBooleanArray selectionStates;
        LongSparseArray<Integer> selectedIdStates;
        int selectedItemCount;

        public SavedState(Parcelable src) {
            super(src);
        }

        SavedState(Parcel src) {
            super(src);

            // Boolean stored as an int, 1 for true.
            actionMode = src.readInt() != 0;
            selectedItemCount = src.readInt();
            selectionStates = src.readSparseBooleanArray();

            // A count of zero leaves selectedIdStates null, so an empty map round-trips as null.
            final int count = src.readInt();
            if (count > 0) {
                selectedIdStates = new LongSparseArray<Integer>();
                for (int i = 0; i < count; i++) {
                    final long key = src.readLong();
                    final int value = src.readInt();
                    selectedIdStates.put(key, value);
                }
            }
        }

        @Override
        public void writeToParcel(Parcel dst, int flags) {
            // The superclass's state comes first, matching super(src) in the reading constructor.
            super.writeToParcel(dst, flags);
            dst.writeInt(actionMode ? 1 : 0);
            dst.writeInt(selectedItemCount);
            // Parcel writes a null array as a marker that reads back as null.
            dst.writeSparseBooleanArray(selectionStates);
            // A null map is written as count zero. Example: ids 7 and 9 at positions 0 and 3 are
            // written as 2, then 7, 0, 9, 3.
            final int count = selectedIdStates != null ? selectedIdStates.size() : 0;
            dst.writeInt(count);

            for (int i = 0; i < count; i++) {
                dst.writeLong(selectedIdStates.keyAt(i));
                dst.writeInt(selectedIdStates.valueAt(i));
            }
        }

        /**
         * Required by Parcelable; the framework uses it to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel src) {
                        return new SavedState(src);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
