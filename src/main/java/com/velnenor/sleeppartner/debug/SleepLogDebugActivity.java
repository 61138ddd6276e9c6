/*
 * Shows recent sleep records from the content provider in one of two debug views, picked by the
 * launching intent's action. The text view queries on the main thread and lists one string per
 * record. The graph view sets a display hour window and the time labels, then runs
 * SleepLogLoadTask. That task reads records and the sleep and wake-up targets off the main thread,
 * builds per-day LogSlots through LogGraphUtils and returns a LogSlotsArrayAdapter. Each row of
 * that adapter draws one LogSlots in a SlotView fed by TimetableAdapter. The hour fields are
 * written on the main thread and read by the task when it builds its slot parameters.
 */
package com.velnenor.sleeppartner.debug;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.sleeppartner.LogUtils;
import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.presenter.LogGraphUtils;
import com.velnenor.sleeppartner.presenter.LogSlot;
import com.velnenor.sleeppartner.presenter.LogSlots;
import com.velnenor.sleeppartner.presenter.SleepPartnerPrefs;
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

public class SleepLogDebugActivity extends AppCompatActivity {

    /**
     * Matched with equals() in onCreate; the two launch factories below set one of these as the
     * intent action.
     */
    private static final String ACTION_SHOW_STRING =
            "com.velnenor.sleeprec.action.ACTION_SHOW_STRING";
    private static final String ACTION_SHOW_GRAPH =
            "com.velnenor.sleeprec.action.ACTION_SHOW_GRAPH";

    ListView mListView;
    /**
     * Assigned inside doInBackground and handed to the row adapter; each element backs one list
     * row.
     */
    LogSlots[] mLogslotses;
    SleepLogLoadTask mTask;
    /**
     * Placeholder window of 0 to 24; setupGraph replaces it with 22 to 10 or 12 to 12 before
     * starting the task.
     */
    int mDisplayStartHour = 0;
    int mDisplayEndHour = 24;
    SlotLabelView mSlotLabelView;
    Handler mHandler = new Handler();

    /**
     * Builds the intent for the plain-text list; use launchGraphIntent for the slot graph.
     */
    public static Intent launchStringListIntent(Context context) {
        Intent launch = new Intent(context, SleepLogDebugActivity.class);
        launch.setAction(ACTION_SHOW_STRING);
        return launch;
    }

    public static Intent launchGraphIntent(Context context) {
        Intent launch = new Intent(context, SleepLogDebugActivity.class);
        launch.setAction(ACTION_SHOW_GRAPH);
        return launch;
    }

    private View mRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_log_debug);
        mListView = (ListView) findViewById(R.id.sleep_log_debug_list_view);
        Intent startIntent = getIntent();
        // With a null intent, or an action that matches neither constant, no adapter is set and
        // the list stays empty.
        if(startIntent != null){
            String action = startIntent.getAction();
            if(ACTION_SHOW_STRING.equals(action)){
                setupStringList();
            }else if(ACTION_SHOW_GRAPH.equals(action)){
                setupGraph();
            }
        }

    }

    private void setupStringList() {
        // getRecords runs the provider query synchronously here, so the list is filled before
        // onCreate returns.
        final ArrayAdapter<String> input = new ArrayAdapter<String>
                (this, android.R.layout.simple_list_item_1, convertToString(getRecords()));
        mListView.setAdapter(input);
    }

    private List<SleepRecord> getRecords(){
        // The window runs from 30 days before now up to now, in the default zone; the helper
        // converts both ends to UTC.
        List<SleepRecord> records = getRecords(getContentResolver(), DateTime.now().minusDays(30), DateTime.now());
        return records;
    }

    /**
     * Both bounds are turned into UTC ISO 8601 strings and bound into a BETWEEN clause on
     * start_time. A record is therefore included only when its start lies inside the range, with
     * both ends inclusive, even if it ends inside the range. The result is an empty list, never
     * null, when the cursor is null or has no rows.
     */
    private static List<SleepRecord> getRecords(ContentResolver cr, DateTime startTime,DateTime endTime) {
        List<SleepRecord> allRecords = new ArrayList<>();
        String startUTC = TimeUtils.getUtcInIso8601(startTime.withZone(DateTimeZone.UTC));
        String endUTC = TimeUtils.getUtcInIso8601(endTime.withZone(DateTimeZone.UTC));
        Cursor c = null;
        try {
            //query records started within the range
            String selection = "start_time BETWEEN ? AND ?";
            String[] selectionArgs = new String[]{startUTC, endUTC};
            // Ordered by datetime(start_time) ascending, so the oldest record comes first in both
            // the text list and the graph input.
            String sortOrder = "datetime(start_time) ASC";
            c = cr.query(SleeprecContract.Records.CONTENT_URI, null, selection, selectionArgs, sortOrder);

            // A null cursor returns the empty list early; the finally block still runs but has
            // nothing to close.
            if (c == null) {
                LogUtils.d("there is no record...");
                return allRecords;
            }
            while(c.moveToNext()) {
                SleepRecord record = SleepRecord.fromCursor(c);
                allRecords.add(record);
            }
        }finally {
            // Closes the cursor even when SleepRecord.fromCursor throws part way through the rows.
            if(c != null) {
                c.close();
            }
        }
        return allRecords;
    }

    private void setupGraph(){
        LogUtils.d("setupGraph");
        mSlotLabelView = (SlotLabelView)findViewById(R.id.sleep_log_debug_list_label_view);
        boolean isExpand = SleepPartnerPrefs.getExpandAreaSetting(getApplicationContext());
        // The list is hidden until onPostExecute attaches the adapter, so the previous contents
        // never show.
        mListView.setVisibility(View.GONE);
        mTask = new SleepLogLoadTask();
        // End is 23:59:59.999 today in the default zone, and start is midnight 30 days earlier.
        // For example, an end on the 31st gives a start at 00:00 on the 1st, which covers 31
        // calendar days.
        DateTime endTime = DateTime.now(DateTimeZone.getDefault()).withTime(23, 59, 59, 999);
        DateTime startTime = endTime.minusDays(30).withTime(0,0,0,0);

        // Expanded mode uses a 12-hour window from 22:00 to 10:00 with 7 labels starting at 22:00.
        // The other mode uses a 24-hour window from noon to noon with 13 labels starting at 12:00.
        if(isExpand){

            mSlotLabelView.setCount(7);
            mSlotLabelView.setStartTime(DateTime.now().withTime(22,0,0,0));
            mDisplayStartHour = 22;
            mDisplayEndHour = 10;
        }else{
            mSlotLabelView.setCount(13);
            mSlotLabelView.setStartTime(DateTime.now().withTime(12,0,0,0));
            mDisplayStartHour = 12;
            mDisplayEndHour = 12;
        }
        // Started once the display hours are set, since the task reads them.
        mTask.execute(startTime, endTime);
    }


    /**
     * Each record yields exactly one string, which is empty when neither pair of times is
     * complete. The actual times appear only when both start and end are set, and the target times
     * only when both targets are set. Only the first line ends with a newline.
     */
    private List<String> convertToString(List<SleepRecord> records){
        List<String> slotStrings = new ArrayList<>();
        for(SleepRecord record: records) {
            StringBuilder sb = new StringBuilder();
            if(record.getStartTime() != null && record.getEndTime() != null) {
                sb.append(dateStr(record.getStartTime().withZone(DateTimeZone.getDefault())))
                        .append(" - ").append(dateStr(record.getEndTime().withZone(DateTimeZone.getDefault())))
                        .append("\n");
            }
            if(record.getTargetWakeUpTime() != null && record.getTargetBedInTime() != null) {
                sb.append("Target:").append(dateStr(record.getTargetBedInTime().withZone(DateTimeZone.getDefault())))
                        .append(" - ").append(dateStr(record.getTargetWakeUpTime().withZone(DateTimeZone.getDefault())));
            }
            String line = sb.toString();
            slotStrings.add(line);
        }
        return slotStrings;
    }

    /**
     * Formats as month/day hour:minute with no zero padding, so 7:05 on March 5 becomes "3/5 7:5".
     */
    private String dateStr(DateTime time) {
        int month = time.getMonthOfYear();
        int day = time.getDayOfMonth();
        int hour = time.getHourOfDay();
        int minute = time.getMinuteOfHour();
        StringBuilder sb = new StringBuilder();
        sb.append(month).append("/").append(day).append(" ").append(hour).append(":").append(minute);
        return sb.toString();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sleep_log_debug, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action; any other item goes to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Declared as an inner class so it can read the display hours and write mLogslotses on the
     * enclosing activity. Its parameters must be the start and end DateTime, in that order.
     */
    private class SleepLogLoadTask extends AsyncTask<DateTime, Void, ListAdapter> {

        @Override
        protected ListAdapter doInBackground(DateTime... params) {
            DateTime startTime = params[0];
            DateTime endTime = params[1];
            List<SleepRecord> sleepRecords = getRecords(getContentResolver(), startTime, endTime);
            DateTime[] targetDateTime = new DateTime[2];
            // Each target preference is read twice, once for the hour and once for the minute,
            // after converting it to the default zone.
            int sleepTargetHour = SleepPartnerPrefs.getSleepTarget(getApplicationContext()).withZone(DateTimeZone.getDefault()).getHourOfDay();
            int sleepTargetMin = SleepPartnerPrefs.getSleepTarget(getApplicationContext()).withZone(DateTimeZone.getDefault()).getMinuteOfHour();
            int wakeUpTargetHour = SleepPartnerPrefs.getWakeUpTarget(getApplicationContext()).withZone(DateTimeZone.getDefault()).getHourOfDay();
            int wakeUpTargetMin = SleepPartnerPrefs.getWakeUpTarget(getApplicationContext()).withZone(DateTimeZone.getDefault()).getMinuteOfHour();
            // Both targets are placed on the date of startTime, the first day. A wake-up target
            // earlier than the bedtime ends up before it: bedtime 23:30 and wake-up 07:00 give [0]
            // = day one 23:30 and [1] = day one 07:00.
            targetDateTime[0] = startTime.withTime(sleepTargetHour,sleepTargetMin,0,0);
            targetDateTime[1] = startTime.withTime(wakeUpTargetHour,wakeUpTargetMin,0,0);
            LogUtils.d("targetDateTime" + targetDateTime[0]);
            LogUtils.d("targetDateTime" + targetDateTime[1]);

            // Carries the hour window chosen in setupGraph and the two target times into
            // LogGraphUtils.
            LogSlots.LogSlotsParams logSlotsParams = new LogSlots.LogSlotsParams.Builder().offsetHours(12)
                    .slotStartHours(mDisplayStartHour).slotEndHours(mDisplayEndHour).targetDateTime(targetDateTime).build();
            mLogslotses = LogGraphUtils.accumulateSleepRecord(sleepRecords, startTime, endTime, logSlotsParams);
            LogUtils.d("sleepRecords.size()" + sleepRecords.size());
            LogUtils.d("logslotses" + mLogslotses[0].getStartDateTime());
            ListAdapter listAdapter = null;
            // A cancelled task returns null instead of an adapter, so a discarded result creates
            // no views.
            if(isCancelled()){
                LogUtils.d("SleepLogLoadTask is cancelled");
            }else {
                listAdapter = new LogSlotsArrayAdapter(getApplicationContext(), mLogslotses);
                LogUtils.d("return logSlotsAdapter");
            }
            return listAdapter;
        }

        @Override
        protected void onPostExecute(ListAdapter listAdapter) {
            LogUtils.d("onPostExecute");
            super.onPostExecute(listAdapter);
            // A null result leaves the list hidden, as setupGraph left it.
            if(listAdapter == null){
                LogUtils.d("return");
                return;
            }
            mListView.setAdapter(listAdapter);
            LogUtils.d("mListView.setAdapter");
            // Selects the last row, so the final LogSlots from the accumulation is scrolled into
            // view. The list is made visible only after that.
            int itemCount = mListView.getCount();
            mListView.setSelection(itemCount - 1);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Feeds a SlotView with counts, per-slot types, fill paints and target line positions taken
     * from a single LogSlots.
     */
    public static final class TimetableAdapter extends SlotView.SlotAdapter {

        /**
         * The six type codes defined in SlotType; getSlotTypeCount reports the length of this
         * array.
         */
        private final int[] SLOT_TYPES = new int[]{
                SlotType.UNKNOWN, SlotType.WALK, SlotType.RUN,
                SlotType.SLEEP_AWAKE, SlotType.SLEEP_LIGHT, SlotType.SLEEP_DEEP
        };

        private static final int SLOT_COUNT = 1440;

        private Context mContext;
        private LogSlots mLogSlots;

        private final int mWalkColor;
        private final int mRunColor;
        private final int mSleepAwakeColor;
        private final int mSleepLightColor;
        private final int mSleepDeepColor;


        public static final class SlotType {
            public static final int UNKNOWN = 0;
            public static final int WALK = 1;
            public static final int RUN = 2;
            public static final int SLEEP_AWAKE = 3;
            public static final int SLEEP_LIGHT = 4;
            public static final int SLEEP_DEEP = 5;

            private SlotType() {
            }
        }

        /**
         * The five activity colours are resolved once here and reused for every paint that
         * onCreateSlotPaint creates.
         */
        public TimetableAdapter(Context context) {
            mContext = context;
            final Resources res = mContext.getResources();
            mWalkColor = res.getColor(R.color.walk_slot_color);
            mRunColor = res.getColor(R.color.run_slot_color);
            mSleepAwakeColor = res.getColor(R.color.sleep_awake_slot_color);
            mSleepLightColor = res.getColor(R.color.sleep_light_slot_color);
            mSleepDeepColor = res.getColor(R.color.sleep_deep_slot_color);
        }

        /**
         * notifyDataSetChanged lets the SlotView pick up the new data when a recycled row is
         * rebound to another day.
         */
        public void setLogSlots(LogSlots logSlots) {
            mLogSlots = logSlots;
            notifyDataSetChanged();
        }

        @Override
        public int getSlotCount() {
            // The total slot count comes from getLogSlotCount, while getValidSlotCount uses
            // size(). Both return 0 when no LogSlots is set.
            return (mLogSlots != null) ? mLogSlots.getLogSlotCount() : 0;
        }

        @Override
        public int getValidSlotCount() {
            return (mLogSlots != null) ? mLogSlots.size() : 0;
        }

        @Override
        public int getSlotTypeCount() {
            return SLOT_TYPES.length;
        }

        @Override
        public int getSlotType(int slot) {
            // Defaults to 0, the UNKNOWN type, which is painted transparent, both when no data is
            // set and when a slot holds no LogSlot.
            int slotType = 0;
            if (mLogSlots != null) {
                LogSlot logSlot = mLogSlots.get(slot);
                if (logSlot != null) {
                    slotType = logSlot.getType();
                }
            }
            return slotType;
        }

        @Override
        public Paint onCreateSlotPaint(int slotType) {
            LogUtils.d("slotType:" + slotType);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            // UNKNOWN and any type code outside the six known ones are painted transparent, so
            // those slots draw nothing.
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
                case SlotType.SLEEP_LIGHT:
                    paint.setColor(mSleepLightColor);
                    break;
                case SlotType.SLEEP_DEEP:
                    paint.setColor(mSleepDeepColor);
                    break;
                default:
                    paint.setColor(Color.TRANSPARENT);
            }
            return paint;
        }

        @Override
        public int[] getHeavyDotLine() {
            // Needs setLogSlots to have been called first, because mLogSlots is dereferenced
            // without a check.
            float[] relativePosition = mLogSlots.getTargetLinePosition();
            for(float position: relativePosition){
                LogUtils.d("relativePosition" + position);
            }
            int[] drawPosition = new int[relativePosition.length];
            for(int i = 0; i < relativePosition.length ; i++){
                // Each relative position is scaled by the slot count and truncated toward zero.
                // For example, with 720 slots a position of 0.25 gives slot 180, and 0.999 gives
                // 719.
                drawPosition[i] = (int)(mLogSlots.getLogSlotCount() * relativePosition[i]);
            }
            return drawPosition;
        }
    }

    /**
     * The resource id 0 passed to the superclass is never used, because getView inflates
     * list_item_timetable itself.
     */
    private final class LogSlotsArrayAdapter extends ArrayAdapter<LogSlots> {
        private LayoutInflater layoutInflater;

        public LogSlotsArrayAdapter(Context context, LogSlots[] logSlots) {
            super(context, 0, logSlots);
            layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogSlots logSlots = getItem(position);
            // Inflates only when there is no view to recycle; a recycled row keeps its SlotView
            // and that view's existing TimetableAdapter.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_timetable, null);
            }
            SlotView timetableView = (SlotView) convertView.findViewById(R.id.timetable_view);
            TextView dayTextView = (TextView) convertView.findViewById(R.id.timetable_label_day);
            // The SlotView stays hidden while it is rebound and is shown again at the end of
            // getView.
            timetableView.setVisibility(View.GONE);

            // A recycled row reuses its TimetableAdapter; a fresh row gets a new one. Both
            // branches load this row's LogSlots before setAdapter is called.
            TimetableAdapter timeTableAdapter = (TimetableAdapter) timetableView.getAdapter();
            if (timeTableAdapter == null) {
                timeTableAdapter = new TimetableAdapter(getContext());
                timeTableAdapter.setLogSlots(logSlots);
            } else {
                timeTableAdapter.setLogSlots(logSlots);
            }

            timetableView.setAdapter(timeTableAdapter);

            // The label shows the month and day of the slots' start date without padding, for
            // example "3/5". Sunday and Saturday get their own text colours, and every other day
            // uses the weekday colour.
            String dateStr = String.format("%d/%d", logSlots.getStartDateTime().getMonthOfYear(), logSlots.getStartDateTime().getDayOfMonth());
            int week = logSlots.getStartDateTime().getDayOfWeek();
            if (week == DateTimeConstants.SUNDAY) {
                dayTextView.setTextColor(getResources().getColor(R.color.sunday));
            } else if (week == DateTimeConstants.SATURDAY) {
                dayTextView.setTextColor(getResources().getColor(R.color.saturday));
            } else {
                dayTextView.setTextColor(getResources().getColor(R.color.weekday));
            }
            dayTextView.setText(dateStr);
            timetableView.setVisibility(View.VISIBLE);
            return convertView;
        }

    }

}
