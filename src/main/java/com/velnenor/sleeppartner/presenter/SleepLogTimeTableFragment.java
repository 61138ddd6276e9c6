/*
 * Shows roughly the last month of sleep records as a scrolling list of per-day slot bars, with
 * bedtime and wake-up target lines, a target button and two 7-day scores above it. onViewCreated
 * finds the views, then calls setupViews for the button and scores and displayLog for the list.
 * displayLog picks an hour window from the expand preference and starts a SleepLogLoadTask, which
 * queries the records provider off the main thread, groups the rows into LogSlots through
 * LogGraphUtils and returns an adapter that onPostExecute installs. A content observer on the
 * records URI, the target dialog and the options menu all rerun these steps. The display-hour
 * fields are written on the main thread and read by the background task.
 */
package com.velnenor.sleeppartner.presenter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velnenor.sleeppartner.LogUtils;
import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.presenter.view.SlotLabelView;
import com.velnenor.sleeppartner.presenter.view.SlotView;
import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

/**
 * fragment for displaying a time table graph of the sleep log.
 */
public class SleepLogTimeTableFragment extends Fragment {
    /** ListView to display sleep log graph */
    ListView mListView;
    /** Initial query task */
    SleepLogLoadTask mTask;
    /**
     * Grouped slots from the latest load, assigned on the background thread; each element becomes
     * one row of the list adapter.
     */
    LogSlots[] mLogslotses;
    /**
     * Hour-label strip whose count and start time displayLog sets to match the chosen hour window.
     */
    SlotLabelView mSlotLabelView;
    /**
     * Root view from onViewCreated, kept so the content observer can call setupViews again without
     * a view argument.
     */
    private View mRootView;

    /**
     * Hour window passed to LogSlotsParams as slotStartHours and slotEndHours; these defaults only
     * hold until displayLog sets 22/10 or 12/12.
     */
    int mDisplayStartHour = 0;
    int mDisplayEndHour = 24;
    /**
     * Built with the looper of the thread that constructs the fragment; it queues the refresh
     * after the target dialog and delivers the content observer's callbacks.
     */
    Handler mHandler = new Handler();

    public static SleepLogTimeTableFragment newInstance() {
        return new SleepLogTimeTableFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d("");
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // mTask is the task from the latest displayLog call. With cancel, doInBackground returns
        // null at its isCancelled check, and AsyncTask then calls onCancelled rather than
        // onPostExecute, so no adapter reaches the list.
        mTask.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_sleep_log_time_table, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        LogUtils.d("onViewCreated");
        mRootView = view;
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        mListView = (ListView) view.findViewById(R.id.sleeplog_timetable);
        mListView.setOnItemClickListener(new OnSlotClickListener());
        mSlotLabelView = (SlotLabelView) view.findViewById(R.id.timetable_label_view);

        // setupViews fills the button and scores right away; displayLog only starts the
        // asynchronous load, so the list appears later.
        setupViews(view);
        displayLog();

        // This uses the application context's resolver, the same one used for unregistering in
        // onDestroyView. Passing true also reports changes to any URI beneath CONTENT_URI.
        getActivity().getApplicationContext().getContentResolver()
                .registerContentObserver(SleeprecContract.Records.CONTENT_URI, true, mContentObserver);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Refreshes the target button text and its dialog, and the two scores over the last 7 days. It
     * is called again after each target change and each provider change, so every call re-reads
     * the stored preferences.
     */
    private void setupViews(final View view) {
        Button targetButton = (Button) view.findViewById(R.id.target_sleep_time_button);

        Context appContext = getActivity().getApplicationContext();

        int targetSleepTimeHours = SleepPartnerPrefs.getSleepTargetHours(appContext, DateTimeZone.getDefault());
        int targetSleepTimeMinutes = SleepPartnerPrefs.getSleepTargetMinutes(appContext, DateTimeZone.getDefault());
        int targetWakeUpTimeHours = SleepPartnerPrefs.getWakeUpTargetHours(appContext, DateTimeZone.getDefault());
        int targetWakeUpTimeMinutes = SleepPartnerPrefs.getWakeUpTargetMinutes(appContext, DateTimeZone.getDefault());

        // Hours are not padded but minutes are: a bed target of 23:05 and a wake target of 6:30
        // give "23:05-6:30".
        String dateStr = String.format("%d:%02d-%d:%02d", targetSleepTimeHours, targetSleepTimeMinutes,
                targetWakeUpTimeHours, targetWakeUpTimeMinutes);

        targetButton.setText(dateStr);
        targetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.date_period_picker_dialog,
                        (ViewGroup) view.findViewById(R.id.layout_root));

                TimePicker bedTimePicker = (TimePicker) layout.findViewById(R.id.bed_time_target_picker);
                Context appContext = getActivity().getApplicationContext();
                // Both pickers open on the stored targets, so pressing OK without a change saves
                // the same times again.
                bedTimePicker.setCurrentHour(SleepPartnerPrefs.getSleepTargetHours(appContext,
                        DateTimeZone.getDefault()));
                bedTimePicker.setCurrentMinute(SleepPartnerPrefs.getSleepTargetMinutes(appContext,
                        DateTimeZone.getDefault()));

                TimePicker wakeUpTimePicker = (TimePicker) layout.findViewById(R.id.wake_up_time_target_picker);
                wakeUpTimePicker.setCurrentHour(SleepPartnerPrefs.getWakeUpTargetHours(appContext,
                        DateTimeZone.getDefault()));
                wakeUpTimePicker.setCurrentMinute(SleepPartnerPrefs.getWakeUpTargetMinutes(appContext,
                        DateTimeZone.getDefault()));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("Target");
                builder.setView(layout);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The pickers are looked up again in the dialog layout when OK is pressed,
                        // reading the values the user chose.
                        TimePicker bedTimePicker = (TimePicker) layout.findViewById(R.id.bed_time_target_picker);
                        int bedHour = bedTimePicker.getCurrentHour();
                        int bedMin = bedTimePicker.getCurrentMinute();
                        // Only the hour and minute matter here; today's date is attached because
                        // the save methods take a DateTime, and the load task later reads back
                        // just the hour and minute.
                        SleepPartnerPrefs.saveSleepTarget(getActivity().getApplicationContext(),
                                DateTime.now().withTime(bedHour, bedMin, 0, 0));
                        TimePicker wakeUpTimePicker = (TimePicker) layout.findViewById(R.id.wake_up_time_target_picker);
                        int wakeHour = wakeUpTimePicker.getCurrentHour();
                        int wakeMin = wakeUpTimePicker.getCurrentMinute();
                        SleepPartnerPrefs.saveWakeUpTarget(getActivity().getApplicationContext(),
                                DateTime.now().withTime(wakeHour, wakeMin, 0, 0));

                        // Posting defers the refresh until the dialog's click handling returns; it
                        // then rebuilds the button text, scores and list with the new targets.
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                setupViews(view);
                                displayLog();
                            }
                        });
                    }});
                // Cancel leaves the stored targets unchanged; the dialog closes on its own.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
                builder.create().show();
            }});

        // calculate and show score
        DateTime scoreStartTime = DateTime.now(DateTimeZone.getDefault()).minusDays(7);
        DateTime scoreEndTime = DateTime.now(DateTimeZone.getDefault());
        int[] score = LogGraphUtils.calculateScore(getActivity().getApplication(),
                scoreStartTime, scoreEndTime);

        TextView bedTimeScoreView = (TextView) view.findViewById(R.id.bed_time_score_text);
        // The score array is read by position: index 0 goes to the bed-time score view and index 1
        // to the wake-up score view.
        bedTimeScoreView.setText(String.valueOf(score[0]));
        TextView wakeUpScoreView = (TextView) view.findViewById(R.id.wakeup_time_score_text);
        wakeUpScoreView.setText(String.valueOf(score[1]));

    }

    /**
     * Reloads the list: hides it, sets the label strip and hour window from the expand preference,
     * and starts a new load task. The date range runs from 00:00 thirty days ago to 23:59:59.999
     * today, so 31 calendar days are covered.
     */
    private void displayLog() {
        LogUtils.d("displayLog");

        boolean isExpand = SleepPartnerPrefs.getExpandAreaSetting(getActivity());

        // The list stays hidden until onPostExecute receives a non-null adapter.
        mListView.setVisibility(View.GONE); // pending loading set
        mTask = new SleepLogLoadTask();
        DateTime endTime = DateTime.now(DateTimeZone.getDefault()).withTime(23, 59, 59, 999);
        DateTime startTime = endTime.minusDays(30).withTime(0, 0, 0, 0);

        // Expanded shows 22:00 to 10:00, a 12-hour window across midnight, with 7 labels;
        // otherwise noon to noon, a full 24 hours, with 13 labels.
        if (isExpand) {
            mSlotLabelView.setCount(7);
            mSlotLabelView.setStartTime(DateTime.now().withTime(22, 0, 0, 0));
            mDisplayStartHour = 22;
            mDisplayEndHour = 10;
        } else {
            mSlotLabelView.setCount(13);
            mSlotLabelView.setStartTime(DateTime.now().withTime(12, 0, 0, 0));
            mDisplayStartHour = 12;
            mDisplayEndHour = 12;
        }
        // Started once the display-hour fields are set: doInBackground reads mDisplayStartHour
        // and mDisplayEndHour when it builds the slot parameters.
        mTask.execute(startTime, endTime);
    }

    /**
     * Both bounds are turned into UTC ISO-8601 strings and compared against start_time, so only
     * records starting inside the range are returned; a sleep that began before startTime is not
     * included. Rows come back oldest first.
     */
    private static List<SleepRecord> getRecords(ContentResolver contentResolver, DateTime startTime, DateTime endTime) {
        List<SleepRecord> result = new ArrayList<SleepRecord>();
        String startUTC = TimeUtils.getUtcInIso8601(startTime.withZone(DateTimeZone.UTC));
        String endUTC = TimeUtils.getUtcInIso8601(endTime.withZone(DateTimeZone.UTC));

        Cursor cursor = null;
        try {
            final String selection = "start_time BETWEEN ? AND ?";
            final String[] selectionArgs = new String[] {startUTC, endUTC};
            final String sortOrder = "datetime(start_time) ASC";
            cursor = contentResolver.query(SleeprecContract.Records.CONTENT_URI, null, selection, selectionArgs,
                    sortOrder);
            // The provider may return a null cursor; this yields an empty list instead of an
            // exception.
            if (cursor == null) {
                LogUtils.d("there is no record...");
                return result;
            }
            while (cursor.moveToNext()) {
                SleepRecord record = SleepRecord.fromCursor(cursor);
                result.add(record);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Takes the start and end times as params[0] and params[1] and returns the list adapter, or
     * null once cancelled.
     */
    private class SleepLogLoadTask extends AsyncTask<DateTime, Void, ListAdapter> {

        /**
         * Taken when the task is made, on the main thread, since the fragment may be detached
         * before the background work ends.
         */
        private final Context mContext = getActivity();

        @Override
        protected ListAdapter doInBackground(final DateTime... params) {
            DateTime startTime = params[0];
            DateTime endTime = params[1];
            List<SleepRecord> sleepRecords = getRecords(mContext.getContentResolver(), startTime, endTime);

            // Two entries: index 0 is the bedtime target and index 1 the wake-up target.
            final DateTime[] targetDateTime = new DateTime[2];

            // Stored targets are converted to the default zone before the hour and minute are
            // taken, so they match the local times shown on the button.
            int sleepTargetHour = SleepPartnerPrefs
                    .getSleepTarget(mContext.getApplicationContext()).withZone(DateTimeZone.getDefault())
                    .getHourOfDay();
            int sleepTargetMin = SleepPartnerPrefs.getSleepTarget(mContext.getApplicationContext())
                    .withZone(DateTimeZone.getDefault()).getMinuteOfHour();
            int wakeUpTargetHour = SleepPartnerPrefs.getWakeUpTarget(mContext.getApplicationContext())
                    .withZone(DateTimeZone.getDefault()).getHourOfDay();
            int wakeUpTargetMin = SleepPartnerPrefs.getWakeUpTarget(mContext.getApplicationContext())
                    .withZone(DateTimeZone.getDefault()).getMinuteOfHour();

            // Both targets sit on startTime's date; with bed 23:00 and wake 6:30 the wake entry is
            // earlier in time than the bed entry.
            targetDateTime[0] = startTime.withTime(sleepTargetHour, sleepTargetMin, 0, 0);
            targetDateTime[1] = startTime.withTime(wakeUpTargetHour, wakeUpTargetMin, 0, 0);

            LogUtils.d("targetDateTime" + targetDateTime[0]);
            LogUtils.d("targetDateTime" + targetDateTime[1]);

            // The offset stays 12 hours in both display modes; only the slot start and end hours
            // follow the expand setting.
            final LogSlots.LogSlotsParams logSlotsParams = new LogSlots.LogSlotsParams.Builder().offsetHours(12)
                    .slotStartHours(mDisplayStartHour).slotEndHours(mDisplayEndHour).targetDateTime(targetDateTime)
                    .build();

            // The field is written here on the background thread, and the adapter below is built
            // from it.
            mLogslotses = LogGraphUtils.accumulateSleepRecord(sleepRecords, startTime, endTime, logSlotsParams);

            LogUtils.d("sleepRecords" + sleepRecords);

            LogUtils.d("logslotses" + mLogslotses[0].getStartDateTime());
            // Cancellation is checked only after the query and grouping have finished, so a
            // cancelled task still does that work and just skips building the adapter.
            if (isCancelled()) {
                LogUtils.d("SleepLogLoadTask is cancelled");
                return null;
            }
            ListAdapter adapter = new LogSlotsArrayAdapter(mContext, mLogslotses);
            return adapter;
        }

        @Override
        protected void onPostExecute(final ListAdapter adapter) {
            super.onPostExecute(adapter);
            // A null adapter leaves the previous adapter in place and the list hidden.
            if (adapter != null) {
                mListView.setAdapter(adapter);

                int itemCount = mListView.getCount();
                // Scrolls to the last row so the list opens at its end.
                mListView.setSelection(itemCount - 1);
                mListView.setVisibility(View.VISIBLE); // pending loading reset
            }
        }

    }

    /**
     * One row per LogSlots: a date label and a SlotView bar. Resource id 0 is passed because
     * getView inflates its own row layout.
     */
    private final class LogSlotsArrayAdapter extends ArrayAdapter<LogSlots> {

        private LayoutInflater layoutInflater;

        public LogSlotsArrayAdapter(
                Context context, LogSlots[] objects) {

            super(context, 0, objects);
            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogSlots item = getItem(position);

            // A recycled row is reused instead of inflating a new one each time.
            if (null == convertView) {
                convertView = layoutInflater.inflate(R.layout.list_item_timetable, null);
            }

            SlotView slotView = (SlotView) convertView.findViewById(R.id.timetable_view);

            TextView textView = (TextView) convertView.findViewById(R.id.timetable_label_day);

            // The bar is hidden while it is bound to new data and shown again just before the row
            // is returned.
            slotView.setVisibility(View.GONE);

            // A recycled row's SlotView already holds a TimetableAdapter; setLogSlots swaps its
            // data and notifies the view.
            TimetableAdapter timeTableAdapter = (TimetableAdapter)slotView.getAdapter();
            if (null == timeTableAdapter) {
                // create new adapter if convertView is null.
                timeTableAdapter = new TimetableAdapter(getContext());
                timeTableAdapter.setLogSlots(item);
            } else {
                // reuse adapter in convertView
                timeTableAdapter.setLogSlots(item);
            }

            slotView.setAdapter(timeTableAdapter);

            // Label is month/day with no padding, for example "3/7" for March 7.
            String dateStr = String.format("%d/%d", item.getStartDateTime().getMonthOfYear(),
                    item.getStartDateTime().getDayOfMonth());

            int week = item.getStartDateTime().getDayOfWeek();

            // Sundays and Saturdays get their own label colors; every other day uses the weekday
            // color.
            if (week == DateTimeConstants.SUNDAY) {
                textView.setTextColor(getActivity().getResources().getColor(R.color.sunday));
            } else if (week == DateTimeConstants.SATURDAY) {
                textView.setTextColor(getActivity().getResources().getColor(R.color.saturday));
            } else {
                textView.setTextColor(getActivity().getResources().getColor(R.color.weekday));
            }

            textView.setText(dateStr);
            slotView.setVisibility(View.VISIBLE);
            return convertView;
        }
    }

    /**
     * Feeds one LogSlots to a SlotView: the slot counts, the type of each slot, a paint for each
     * type and where the target lines fall.
     */
    public static final class TimetableAdapter extends SlotView.SlotAdapter {

        private static final int SLOT_COUNT = 24 * 60;

        /**
         * Only its length is used, giving getSlotTypeCount 6; it lists the SlotType values 0 to 5
         * in order.
         */
        private final int[] SLOT_TYPES = {
                SlotType.UNKNOWN,
                SlotType.WALK,
                SlotType.RUN,
                SlotType.SLEEP_AWAKE,
                SlotType.SLEEP_LIGHT,
                SlotType.SLEEP_DEEP
        };

        /**
         * Slot types as int constants, matched by getSlotType and onCreateSlotPaint; the private
         * constructor stops instantiation.
         */
        public static final class SlotType {
            private SlotType() {
            }

            public static final int UNKNOWN = 0;

            public static final int WALK = 1;

            public static final int RUN = 2;

            public static final int SLEEP_AWAKE = 3;

            public static final int SLEEP_LIGHT = 4;

            public static final int SLEEP_DEEP = 5;
        }

        private Context mContext;

        private LogSlots mLogSlots;

        private final int mWalkColor;

        private final int mRunColor;

        private final int mSleepAwakeColor;

        private final int mSleepLightColor;

        private final int mSleepDeepColor;

        /**
         * Colors are read once here, so each paint created later needs no resource lookup.
         */
        public TimetableAdapter(Context context) {
            mContext = context;
            Resources res = mContext.getResources();
            mWalkColor = res.getColor(R.color.walk_slot_color);
            mRunColor = res.getColor(R.color.run_slot_color);
            mSleepAwakeColor = res.getColor(R.color.sleep_awake_slot_color);
            mSleepLightColor = res.getColor(R.color.sleep_light_slot_color);
            mSleepDeepColor = res.getColor(R.color.sleep_deep_slot_color);
        }

        /**
         * notifyDataSetChanged tells the SlotView to redraw with the new slots, which row reuse
         * depends on.
         */
        public void setLogSlots(LogSlots logSlots) {
            mLogSlots = logSlots;
            notifyDataSetChanged();
        }

        @Override
        public int getSlotCount() {

            // Both counts are 0 while no LogSlots has been set.
            return mLogSlots != null ? mLogSlots.getLogSlotCount() : 0;
        }

        @Override
        public int getValidSlotCount() {
            return mLogSlots != null ? mLogSlots.size() : 0;
        }

        @Override
        public int getSlotTypeCount() {
            return SLOT_TYPES.length;
        }

        @Override
        public int getSlotType(final int slot) {
            // Returns UNKNOWN when no LogSlots is set or no slot is stored at that index.
            if (mLogSlots != null) {

                LogSlot log = mLogSlots.get(slot);
                if (log != null) {
                    return log.getType();
                }
            }

            return SlotType.UNKNOWN;
        }

        /**
         * UNKNOWN and any value outside 0 to 5 get a transparent paint, so those slots draw
         * nothing visible.
         */
        @Override
        public Paint onCreateSlotPaint(final int slotType) {
            LogUtils.d("slotType:" + slotType);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);

            switch (slotType) {
                case SlotType.UNKNOWN:
                    paint.setColor(Color.TRANSPARENT);
                    break;
                case SlotType.WALK:
                    paint.setColor(mWalkColor);
                    break;
                case SlotType.RUN:
                    paint.setColor(mRunColor);
                    break;
                case SlotType.SLEEP_AWAKE:
                    paint.setColor(mSleepAwakeColor);
                    break;
                case SlotType.SLEEP_LIGHT :
                    paint.setColor(mSleepLightColor);
                    break;
                case SlotType.SLEEP_DEEP:
                    paint.setColor(mSleepDeepColor);
                    break;
                default:
                    paint.setColor(Color.TRANSPARENT);
                    break;
            }

            return paint;
        }

        /**
         * Turns each relative target position into a slot index by multiplying by the slot count
         * and truncating. With 720 slots, 0.25 gives 180 and 0.3337 gives 240. It reads mLogSlots
         * without a null check, so setLogSlots must have run first.
         */
        @Override
        public int[] getHeavyDotLine() {
            float[] relativePosition = mLogSlots.getTargetLinePosition();

            for (float position : relativePosition) {
                LogUtils.d("relativePosition" + position);
            }

            int[] drawPosition = new int[relativePosition.length];

            for (int i = 0; i < relativePosition.length; i++) {

                drawPosition[i] = (int) (mLogSlots.getLogSlotCount() * relativePosition[i]);
            }

            return drawPosition;
        }

    }

    private static class OnSlotClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        }

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.sleep_log_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // true marks the item as handled; other items take the superclass result.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.expand_display_area:
                // Flips the stored flag, then reloads. The title becomes the action now offered:
                // the reset text after expanding, the expand text after resetting.
                boolean isExpand = SleepPartnerPrefs.getExpandAreaSetting(getActivity());
                SleepPartnerPrefs.saveExpandAreaSetting(getActivity(), !isExpand);
                displayLog();
                if (isExpand) {
                    item.setTitle(R.string.expand_display_area);
                } else {
                    item.setTitle(R.string.expand_display_area_reset);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters through the same application-context resolver used in onViewCreated; each
        // created view registers once and each destroyed view removes it.
        getActivity().getApplicationContext().getContentResolver()
                .unregisterContentObserver(mContentObserver);
    }

    /**
     * Runs its callbacks through mHandler. On any change under the records URI it rebuilds the
     * target button, scores and list from the root view saved in onViewCreated.
     */
    private ContentObserver mContentObserver = new ContentObserver(mHandler) {

        @Override
        public void onChange( final boolean selfChange) {
            super.onChange(selfChange);

            LogUtils.d("onChange");

            setupViews(mRootView);
            displayLog();
        }
    };

}
