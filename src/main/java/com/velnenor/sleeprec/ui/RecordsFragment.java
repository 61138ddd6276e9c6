/*
 * Shows the list of sleep records and lets the user start or stop recording and delete records.
 * The base loader class delivers a records cursor through onLoadFinished, which swaps it into
 * RecordsAdapter. Each bound row builds a SleepRecord and asks SleepRecorder whether that record
 * is being recorded now. Row clicks go to the host activity unless multi-choice action mode is
 * active, in which case they toggle selection, and the action mode's delete item hands the
 * selected ids to RecordsHelper. A recorder listener, registered only between onResume and
 * onPause, keeps the floating button's start/stop icon in step with the recorder.
 */
package com.velnenor.sleeprec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.sleeprec.R;
import com.velnenor.sleeprec.SleepRecorder;
import com.velnenor.sleeprec.SleeprecService;
import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.provider.util.RecordsHelper;
import com.velnenor.sleeprec.ui.view.DividerItemDecoration;
import com.velnenor.sleeprec.ui.view.SelectableRecyclerView;
import com.velnenor.sleeprec.util.DebugLog;
import com.velnenor.sleeprec.util.TimeUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.ISODateTimeFormat;

public class RecordsFragment extends RecordsLoaderFragment {

    static final String TAG = RecordsFragment.class.getSimpleName();

    /**
     * Null until the first onViewCreated, then replaced on each later one; loader results that
     * arrive while it is null are dropped by the checks in onLoadFinished and onLoaderReset.
     */
    private RecordsAdapter mRecordsAdapter;

    private SelectableRecyclerView mRecordsView;

    private ImageView mActionButton;

    /**
     * True between onCreateActionMode and onDestroyActionMode; it decides whether a row click
     * toggles selection or goes to mItemListener.
     */
    private boolean mInActionMode;

    private SleepRecorder mSleepRecorder;

    /**
     * Set only when the host activity implements RecordsItemListener; otherwise ordinary row
     * clicks outside action mode do nothing.
     */
    private RecordsItemListener mItemListener;

    public static RecordsFragment newInstance() {
        return new RecordsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RecordsItemListener) {
            mItemListener = (RecordsItemListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance is retained, so onCreate runs once while onViewCreated and destroyViews run
        // for each new view hierarchy. mContext is set by the base class onAttach, which runs
        // before onCreate, so it is ready for SleepRecorder.getInstance.
        setRetainInstance(true);
        // Get SleepRecorder singleton instance
        mSleepRecorder = SleepRecorder.getInstance(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the XML root are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.panel_records, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Find records view and setup it to show records
        mRecordsView = (SelectableRecyclerView) view.findViewById(R.id.records_view);
        // Adapter changes do not resize the RecyclerView itself, so it can skip relayout of the
        // whole view when the cursor changes.
        mRecordsView.setHasFixedSize(true);
        // Selection state lives in SelectableRecyclerView; mChoiceModeListener is told about
        // action mode and selection changes.
        mRecordsView.setChoiceMode(true);
        mRecordsView.setMultiChoiceModeListener(mChoiceModeListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecordsView.setLayoutManager(layoutManager);

        // The divider follows the layout manager's orientation, which is vertical by default for
        // LinearLayoutManager.
        int orientation = layoutManager.getOrientation();
        RecyclerView.ItemDecoration dividerDecoration = new DividerItemDecoration(mContext,
                orientation);
        mRecordsView.addItemDecoration(dividerDecoration);

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        mRecordsView.setItemAnimator(animator);

        // Starts with no cursor; rows appear once onLoadFinished swaps in the loader's cursor.
        // Stable ids let RecyclerView keep item identity across cursor swaps.
        mRecordsAdapter = new RecordsAdapter(mContext, null);
        mRecordsAdapter.setHasStableIds(true);
        mRecordsView.setAdapter(mRecordsAdapter);

        mActionButton = (ImageView) view.findViewById(R.id.floating_action_button);
        mActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Start or stop service
                if (mSleepRecorder.isRunning()) {
                    SleeprecService.stop(mContext);
                } else {
                    SleeprecService.start(mContext);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    public void onResume() {
        DebugLog.d("");
        super.onResume();
        // Paired with the removal in onPause; a start or stop that happens while paused is picked
        // up by the updateActionButton call below.
        mSleepRecorder.addRecorderListener(mRecorderListener);
        // Need to update the button.
        updateActionButton();
    }

    private void updateActionButton() {
        // The button reference is cleared in destroyViews, so a call without a view leaves the
        // icon alone instead of failing.
        if (mActionButton != null) {
            boolean isRunning = mSleepRecorder.isRunning();
            int drawable = isRunning ? R.drawable.ic_stop_white_24dp
                    : R.drawable.ic_start_white_24dp;
            mActionButton.setImageResource(drawable);
        }
    }


    @Override
    public void onPause() {
        DebugLog.d("");
        super.onPause();
        mSleepRecorder.removeRecorderListener(mRecorderListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyViews();

    }

    private void destroyViews() {
        // Drop view references and close the current cursor
        mActionButton = null;
        // swapCursor hands back the cursor the adapter held; the isClosed check avoids closing one
        // that is already closed. The adapter object itself is kept until the next onViewCreated
        // replaces it.
        Cursor records = mRecordsAdapter.swapCursor(null);
        if (records != null && !records.isClosed()) {
            records.close();
        }
        mRecordsView.setAdapter(null);
        mRecordsView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Nothing is shown while loading. On the very first load the base class passes null here,
     * because no loader existed yet.
     */
    @Override
    protected void onLoadStarted(Loader<Cursor> loader) {
    }

    @Override
    protected void onLoadFinished(Loader<Cursor> loader, Cursor records) {
        if (mRecordsAdapter != null) {
            // The returned previous cursor is closed here, so the adapter holds the only open
            // cursor from this fragment.
            Cursor oldCursor = mRecordsAdapter.swapCursor(records);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    @Override
    protected void onLoaderReset(Loader<Cursor> loader) {
        if (mRecordsAdapter != null) {
            // Called when the loader's data becomes invalid; the adapter is emptied and the
            // previous cursor closed so that no row reads from it.
            Cursor oldCursor = mRecordsAdapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    private void onRecordsItemClicked(View view, int position, SleepRecord record) {
        // During action mode a click toggles the row's selection instead of being forwarded.
        if (mInActionMode) {
            toggleSelection(position, record);
        } else {
            if (mItemListener != null) {
                mItemListener.onRecordsItemClicked(view, position, record);
            }
        }
    }

    /**
     * A long press toggles selection whether or not action mode is active.
     */
    private void onRecordsLongPressed(View view, int position, SleepRecord record) {
        // Check current record and select/unselect item if needed.
        toggleSelection(position, record);
    }

    private void toggleSelection(int position, SleepRecord record) {
        // position is the cursor position captured when the row was bound, so it must still match
        // the adapter's item at that index.
        boolean isSelected = mRecordsView.isItemSelected(position);
        // Get real id of the selected record
        long id = record.getId();

        // For the record being recorded right now, the toggle is refused in both directions: it
        // cannot be newly selected, and its current state is left unchanged.
        if (mSleepRecorder.isRunning(id)) {
            // Cannot select current recording item.
            Toast.makeText(mContext, R.string.error_item_unselectable_message,
                    Toast.LENGTH_SHORT).show();
        } else {
            mRecordsView.setItemSelected(position, !isSelected);
        }
    }

    /**
     * Cursor-backed adapter where each row shows one SleepRecord built from the cursor row it is
     * bound to.
     */
    final class RecordsAdapter extends SelectableRecyclerView.CursorAdapter<RecordViewHolder> {

        private LayoutInflater mInflater;

        public RecordsAdapter(Context context, Cursor c) {
            super(context, c);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View view = mInflater.inflate(R.layout.list_item_record, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, Context context, Cursor cursor) {
            // Keep position of a current record to make touch listener able to find the item later
            // by position
            final int position = cursor.getPosition();
            // Get SleepRecord instance from the cursor.
            final SleepRecord record = SleepRecord.fromCursor(cursor);

            long id = record.getId();
            // Stored times are shown in the device's default time zone; e.g. a start at 22:30 UTC
            // shows as 07:30:00 in a UTC+9 zone, and the date and day texts then show the next
            // day.
            DateTimeZone timezone = DateTimeZone.getDefault();
            DateTime startTime = record.getStartTime();
            DateTime endTime = record.getEndTime();

            // Checked only at bind time, so a row's icon changes when the adapter rebinds it, such
            // as after a new cursor arrives.
            boolean isInProgress = mSleepRecorder.isRunning(id);

            if (isInProgress) {
                // Show the recording icon if the item is being recorded
                holder.iconView.setImageResource(R.drawable.ic_start_circle_white_24dp);
            } else {
                holder.iconView.setImageResource(R.drawable.ic_time_item_white_24dp);
            }

            // Listeners are recreated on every bind so they capture this row's position and
            // record, not those of the holder's previous row.
            holder.layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onRecordsItemClicked(v, position, record);
                }
            });
            holder.layout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    onRecordsLongPressed(v, position, record);
                    // Consume the long press.
                    return true;
                }
            });

            // A record may lack a start time. In that case its date and time texts are cleared.
            if (startTime != null) {
                DateTime startLocal = startTime.withZone(timezone);
                holder.dateView.setText(TimeUtils.toSimpleDate(startLocal));
                holder.dayView.setText(TimeUtils.toSimpleDayOfWeek(startLocal));
                // hourMinuteSecond prints HH:mm:ss, e.g. 23:05:07.
                String timeString = startLocal.toString(ISODateTimeFormat.hourMinuteSecond());
                holder.startTimeView.setText(timeString);
            } else {
                holder.dateView.setText(null);
                holder.dayView.setText(null);
                holder.startTimeView.setText(null);
            }
            // Duration is shown only for a finished record; e.g. a start of 23:00:00 and an end of
            // 06:30:15 give a Period of 7 hours 30 minutes 15 seconds, formatted by
            // TimeUtils.periodToSimpleTime.
            if (endTime != null) {
                DateTime endLocal = endTime.withZone(timezone);
                String timeString = endLocal.toString(ISODateTimeFormat.hourMinuteSecond());
                holder.endTimeView.setText(timeString);

                Period duration = new Period(startTime, endTime);
                holder.durationLayout.setVisibility(View.VISIBLE);
                holder.durationView.setText(TimeUtils.periodToSimpleTime(duration));
            } else {
                holder.endTimeView.setText(null);
                holder.durationLayout.setVisibility(View.GONE);
                holder.durationView.setText(null);
            }
        }
    }

    /**
     * Holds a row's views, looked up once per inflated row so that binding does not search the
     * hierarchy again.
     */
    final class RecordViewHolder extends SelectableRecyclerView.SelectableViewHolder {

        LinearLayout layout;

        ImageView iconView;

        TextView dateView;

        TextView dayView;

        TextView startTimeView;

        TextView endTimeView;

        LinearLayout durationLayout;

        TextView durationView;

        public RecordViewHolder(View view) {
            super(view);
            layout = (LinearLayout) view.findViewById(R.id.record_item_layout);
            iconView = (ImageView) view.findViewById(R.id.icon_view);
            dateView = (TextView) view.findViewById(R.id.date_view);
            dayView = (TextView) view.findViewById(R.id.day_view);
            startTimeView = (TextView) view.findViewById(R.id.start_time_view);
            endTimeView = (TextView) view.findViewById(R.id.end_time_view);
            durationLayout = (LinearLayout) view.findViewById(R.id.duration_layout);
            durationView = (TextView) view.findViewById(R.id.duration_view);
        }
    }

    /**
     * Implemented by the host activity to receive row clicks made outside action mode.
     */
    public interface RecordsItemListener {
        public void onRecordsItemClicked(View view, int position, SleepRecord record);
    }

    /**
     * Refreshes the floating button whenever recording starts or stops; the id of the affected
     * record is not used.
     */
    private SleepRecorder.RecorderListener mRecorderListener = new SleepRecorder.RecorderListener() {
        @Override
        public void onRecorderStarted(long id) {
            updateActionButton();
        }

        @Override
        public void onRecorderStopped(long id) {
            updateActionButton();
        }
    };

    private SelectableRecyclerView.SupportMultiChoiceModeListener mChoiceModeListener =
            new SelectableRecyclerView.SupportMultiChoiceModeListener() {

                // Each selection change rewrites the subtitle with the new count.
                @Override
                public void onItemSelectedStateChanged(ActionMode mode, int position, long id,
                        boolean checked) {
                    updateSelectedItemCount(mode);
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // From here on, row clicks toggle selection rather than reach mItemListener.
                    mInActionMode = true;

                    mode.setTitle(R.string.action_select_record_title);

                    MenuInflater inflater = getActivity().getMenuInflater();
                    inflater.inflate(R.menu.action_select_records, menu);

                    // The floating button slides out through UiUtils.slideToBottom while the
                    // contextual menu is shown, and slides back in onDestroyActionMode.
                    UiUtils.slideToBottom(getActivity(), mActionButton);

                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    updateSelectedItemCount(mode);
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean handled = true;
                    // Only the delete item is handled; any other item id returns false.
                    switch (item.getItemId()) {
                        case R.id.action_delete_record:
                            // Delete all selected records
                            long[] ids = mRecordsView.getSelectedItemIds();
                            int size = ids.length;
                            // With nothing selected, the mode stays open and nothing is deleted.
                            // Finishing the mode runs onDestroyActionMode, which brings the
                            // floating button back.
                            if (size > 0) {
                                deleteRecords(ids);
                                if (mode != null) {
                                    mode.finish();
                                }
                            }
                            break;

                        default:
                            handled = false;
                            break;
                    }
                    return handled;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Row clicks go back to being forwarded to mItemListener.
                    mInActionMode = false;
                    mode.setTitle(null);
                    mode.setSubtitle(null);
                    UiUtils.slideFromBottom(getActivity(), mActionButton);
                }

                private void updateSelectedItemCount(ActionMode actionMode) {
                    // E.g. with 3 selected, the plural form for 3 is chosen and 3 is also passed
                    // as its format argument.
                    if (mRecordsAdapter != null) {
                        Resources res = mContext.getResources();
                        int selectedCount = mRecordsView.getSelectedItemCount();
                        String subTitle = res.getQuantityString(
                                R.plurals.action_select_record_subtitle,
                                selectedCount, selectedCount);
                        actionMode.setSubtitle(subTitle);
                    }
                }

                private void deleteRecords(long[] ids) {
                    // The toast reports the count that the helper passes back through
                    // DeleteListener, not ids.length.
                    RecordsHelper.getInstance(mContext).startDelete(
                            new RecordsHelper.DeleteListener() {
                        @Override
                        public void onRecordsDeleted(int deletedItemCount) {
                            Resources res = mContext.getResources();
                            String message = res.getQuantityString(
                                    R.plurals.record_deleted_message,
                                    deletedItemCount, deletedItemCount);
                            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        }
                    }, ids);
                }
            };
}
