/*
 * Shows the alarms stored in the alarm content provider as a list and lets the user add, edit,
 * switch on or off and delete them; one button starts or stops sleep recording. updateLayout,
 * called from onCreateView, builds AlarmTimeAdapter with no cursor. The CursorLoader started in
 * onActivityCreated then swaps its cursor in. Each row's bell icon and switch go through
 * updateIndicatorAndAlarm, which stores the state with Alarms.enableAlarm. The sleep button reads
 * the shared SleepRecorder. Its listener, registered only between onResume and onPause, posts
 * updateButton through mHandler. Row clicks and the edit menu item open SetAlarm with the row id
 * as the "alarm_id" extra.
 */
package com.velnenor.sleeppartner.presenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.sleeppartner.LogUtils;
import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.bases.Alarm;
import com.velnenor.sleeppartner.bases.Alarms;
import com.velnenor.sleeppartner.bases.DigitalClock;
import com.velnenor.sleeppartner.bases.SetAlarm;
import com.velnenor.sleeppartner.debug.DebugActivity;
import com.velnenor.sleeprec.SleepRecorder;
import com.velnenor.sleeprec.SleeprecService;
import com.velnenor.sleeprec.util.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AlarmClockFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
    /**
     * Starts with a null cursor in updateLayout; onLoadFinished swaps each cursor the loader
     * delivers into it.
     */
    private CursorAdapter mAdapter;

    /**
     * Saved in onCreateView and reused by newView and the context menu header, so both rely on
     * onCreateView having run first.
     */
    private LayoutInflater mLayoutInflater;

    private ListView mAlarmsList;

    private Button mSleepButton;

    /**
     * App-wide recorder taken from the application context; isRunning decides what the sleep
     * button shows and does.
     */
    private SleepRecorder mSleepRecorder;

    /**
     * Created in onCreate, so tasks posted to it run on the thread that created the fragment, and
     * recorder callbacks never touch the button directly.
     */
    private Handler mHandler;

    /**
     * Start and stop are handled alike: each just posts updateButtonTask, and the time argument is
     * not used.
     */
    private SleepRecorder.RecorderListener mRecorderListener = new SleepRecorder.RecorderListener() {

        @Override
        public void onRecorderStarted(long time) {
            mHandler.post(updateButtonTask);
        }

        @Override
        public void onRecorderStopped(long time) {
            mHandler.post(updateButtonTask);
        }
    };

    private Runnable updateButtonTask = new Runnable() {
        @Override
        public void run() {
            updateButton();
        }
    };

    public static AlarmClockFragment newInstance() {
        return new AlarmClockFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSleepRecorder = SleepRecorder.getInstance(getActivity().getApplicationContext());
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this flag the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_alarm_clock, container, false);
        mLayoutInflater = inflater;
        // Builds the adapter before the view is returned, so mAdapter exists before initLoader in
        // onActivityCreated can deliver a cursor.
        updateLayout(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0, no arguments. If a loader with this id already exists, initLoader reuses it
        // and delivers its last cursor again.
        getLoaderManager().initLoader(0, null, this);
    }

    private void updateLayout(View view) {
        mAlarmsList = (ListView) view.findViewById(R.id.alarms_list);
        mAdapter = new AlarmTimeAdapter(getActivity().getApplicationContext(), null);
        mAlarmsList.setAdapter(mAdapter);
        mAlarmsList.setVerticalScrollBarEnabled(true);
        mAlarmsList.setOnItemClickListener(this);
        // A long press on a row then reaches onCreateContextMenu with an AdapterContextMenuInfo
        // for that row.
        registerForContextMenu(mAlarmsList);

        View addAlarm = view.findViewById(R.id.add_alarm);
            addAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNewAlarm();
                }
            });
        addAlarm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The selected state follows focus, so the add button looks selected when it is
                // reached by keyboard or directional pad.
                v.setSelected(hasFocus);
            }
        });

        mSleepButton = (Button) view.findViewById(R.id.sleep_log_button);
        mSleepButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops recording and disables the current alarm when running, otherwise starts it
                // and opens GoodNightActivity. The button text changes later, through the recorder
                // listener.
                if (mSleepRecorder.isRunning()) {
                    SleeprecService.stop(getActivity().getApplicationContext());
                    Alarms.disableCurrentAlarm(getActivity().getApplicationContext());
                } else {
                    SleeprecService.start(getActivity().getApplicationContext());
                    startActivity(GoodNightActivity.launchIntent(AlarmClockFragment.this
                            .getActivity()));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers first, then refreshes once, so changes made while the fragment was paused
        // still show.
        mSleepRecorder.addRecorderListener(mRecorderListener);
        updateButton();
    }

    @Override
    public void onPause() {
        // Removed before super.onPause, so no update is posted for a fragment that is no longer in
        // front.
        mSleepRecorder.removeRecorderListener(mRecorderListener);
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every column from getAlarmQueryColumns, no filter, sorted by hour and then minutes. For
        // example, 7:30 comes before 8:05, and 8:05 before 8:40.
        return new CursorLoader(getActivity(), Alarm.Columns.CONTENT_URI,
                Alarm.Columns.getAlarmQueryColumns(),
                null, null, "hour, minutes ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the old cursor without closing it; the loader manages the cursors
        // it created.
        mAdapter.swapCursor(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is the row id from the cursor, narrowed to int for SetAlarm.
        Intent intent = new Intent(getActivity().getApplicationContext(), SetAlarm.class);
        intent.putExtra("alarm_id", (int)id);
        startActivity(intent);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * newView only inflates a row. bindView fills it from the current cursor row. Rows are
     * recycled, so bindView must reset every value and listener it touches.
     */
    private class AlarmTimeAdapter extends CursorAdapter {
        public AlarmTimeAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View ret = mLayoutInflater.inflate(R.layout.alarm_time, parent, false);

            DigitalClock digitalClock = (DigitalClock) ret.findViewById(R.id.digitalClock);
            digitalClock.setLive(false);
            return ret;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A snapshot of the current cursor row. The listeners set below keep this snapshot,
            // not live data.
            final Alarm alarm = new Alarm(cursor);
            DebugLog.d(alarm.id + " " + alarm.enabled);

            View indicator = view.findViewById(R.id.indicator);
            final ImageView clockOnOff = (ImageView) indicator.findViewById(R.id.clock_onoff);
            final Switch toggleSwitch = (Switch) view.findViewById(R.id.toggle_switch);

            clockOnOff.setImageResource(alarm.enabled ? R.drawable.ico_bell2_blue : R.drawable.ico_bell2_gray);
            // Cleared before setChecked, so restoring a recycled row does not fire the listener
            // left by an earlier row and store a state for the wrong alarm.
            toggleSwitch.setOnCheckedChangeListener(null);
            // setChecked is called only when the state differs, so an unchanged row triggers
            // nothing.
            if (toggleSwitch.isChecked() != alarm.enabled) {
                DebugLog.d("setChecked()" + alarm.id);
                toggleSwitch.setChecked(alarm.enabled);
            }

            // Flips the state seen at bind time. For a disabled alarm: enabled is true, the icon
            // turns blue, the switch is unchecked so setChecked(true) is called and the method
            // returns. The switch listener then calls again with true, and that call stores the
            // state and shows the toast.
            indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog.d("indicator.onClick():" + alarm.id);

                    updateIndicatorAndAlarm(clockOnOff, toggleSwitch, alarm, !alarm.enabled);
                }
            });
            toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DebugLog.d("toggleSwitch.onCheckedChanged():" + isChecked + ":" + alarm.id);
                    // If updateIndicatorAndAlarm calls setChecked, this listener runs again and
                    // stores the state. The isChecked comparison there stops it going further.
                    updateIndicatorAndAlarm(clockOnOff, toggleSwitch, alarm, isChecked);
                }
            });

            DigitalClock digitalClock = (DigitalClock) view.findViewById(R.id.digitalClock);
            // Only hour and minute come from the alarm; date and seconds keep the current time's
            // values.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, alarm.hour);
            c.set(Calendar.MINUTE, alarm.minutes);
            digitalClock.updateTime(c);

            TextView daysOfWeekView = (TextView) digitalClock.findViewById(R.id.daysOfWeek);
            final String daysOfWeekStr =
                    alarm.daysOfWeek.toString(
                            AlarmClockFragment.this.getActivity().getApplicationContext(), false);
            // A null or empty days string hides the view with GONE, so it takes no space in the
            // row.
            if (daysOfWeekStr != null && daysOfWeekStr.length() != 0) {
                daysOfWeekView.setText(daysOfWeekStr);
                daysOfWeekView.setVisibility(View.VISIBLE);
            } else {
                daysOfWeekView.setVisibility(View.GONE);
            }

            TextView labelView = (TextView) view.findViewById(R.id.label);
            // Same rule as the days text: a missing or empty label is hidden.
            if (alarm.label != null && alarm.label.length() != 0) {
                labelView.setText(alarm.label);
                labelView.setVisibility(View.VISIBLE);
            } else {
                labelView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps the bell icon and the switch in step with the new state, then stores it. The toast
     * appears only when the alarm is being enabled. Turning the switch calls this again from its
     * listener, which stores the state, so this call ends there.
     */
    private void updateIndicatorAndAlarm(ImageView clockOnOff, Switch toggleSwitch, Alarm alarm, boolean enabled) {
        clockOnOff.setImageResource(
                enabled ? R.drawable.ico_bell2_blue : R.drawable.ico_bell2_gray);
        if (toggleSwitch.isChecked() != enabled) {
            DebugLog.d("setChecked()" + alarm.id);
            toggleSwitch.setChecked(enabled);
            return;
        }

        // Reached only when the switch already matches enabled, so each toggle is stored once.
        Alarms.enableAlarm(getActivity().getApplicationContext(), alarm.id, enabled);
        if (enabled) {
            SetAlarm.popAlarmSetToast(this.getActivity()
                    .getApplicationContext(), alarm.hour, alarm.minutes, alarm.daysOfWeek);
        }
    }

    /**
     * Opens SetAlarm without an "alarm_id" extra. The add view and the add menu item both use
     * this.
     */
    private void addNewAlarm() {
        startActivity(
                new Intent(getActivity().getApplicationContext(), SetAlarm.class));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.context_menu, menu);
        LogUtils.d("inflate menu");

        // This cast holds because the menu is registered only on mAlarmsList, an AdapterView that
        // supplies AdapterContextMenuInfo.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // CursorAdapter.getItem moves the cursor to the pressed position and returns it, so Alarm
        // reads that row.
        final Cursor c = (Cursor) mAlarmsList.getAdapter().getItem(info.position);
        final Alarm alarm = new Alarm(c);

        // Header
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, alarm.hour);
        cal.set(Calendar.MINUTE, alarm.minutes);

        String time;
        String phoneLanguage = Locale.getDefault().getLanguage();

        //process Hindi and Bengali time pattern
        if (phoneLanguage.equals("hi") || phoneLanguage.equals("bn")) {
            final Context mContext = getActivity().getApplicationContext();
            SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getTimeFormat(mContext);
            String timePattern = sdf.toLocalizedPattern();
            SimpleDateFormat format = new SimpleDateFormat(timePattern);
            time = format.format(cal.getTime());
        } else {
            time = Alarms.formatTime(getActivity().getApplicationContext(), cal);
        }
        // Inflated with no parent, because the view is given to the menu as its header.
        View v = mLayoutInflater.inflate(R.layout.context_menu_header, null);
        TextView textView = (TextView) v.findViewById(R.id.header_time);
        textView.setText(time);
        textView = (TextView) v.findViewById(R.id.header_label);
        textView.setText(alarm.label);
        menu.setHeaderView(v);

        // Change "enable" menu
        if (alarm.enabled) {
            MenuItem item = menu.findItem(R.id.enable_alarm);
            item.setTitle(R.string.disable_alarm);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Items that carry no adapter row info go to the default handling.
        if (info == null) {
            ret = super.onContextItemSelected(item);
            return ret;
        }
        final int id = (int)info.id;
        if (id == -1) {
            ret = super.onContextItemSelected(item);
            return ret;
        }

        switch (item.getItemId()) {

            case R.id.delete_alarm:
                // Deletion happens only when OK is pressed; cancel just closes the dialog. The row
                // id was captured when the menu opened.
                new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.delete_alarm))
                                    .setMessage(getString(R.string.delete_alarm_confirm))
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Alarms.deleteAlarm(getActivity()
                                                                .getApplicationContext(), id);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                break;

            case R.id.enable_alarm:
                // Reads the row again at info.position. alarm.enabled is the value before the
                // change, so the toast appears only when a disabled alarm is being enabled.
                final Cursor c =
                        (Cursor) mAlarmsList.getAdapter().getItem(info.position);
                final Alarm alarm = new Alarm(c);
                Alarms.enableAlarm(getActivity().getApplicationContext(), alarm.id,
                        !alarm.enabled);
                if (!alarm.enabled) {
                    SetAlarm.popAlarmSetToast(getActivity().getApplicationContext(), alarm.hour,
                            alarm.minutes, alarm.daysOfWeek);
                }
                break;

            case R.id.edit_alarm:
                Intent intent =
                        new Intent(getActivity().getApplicationContext(), SetAlarm.class);
                // Same "alarm_id" extra and int id as onItemClick, so editing from the menu and
                // tapping a row open the same screen.
                intent.putExtra("alarm_id", id);
                startActivity(intent);
                break;

            default:
                ret = super.onContextItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.alarm_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_item_add_alarm:
                addNewAlarm();
                break;
            case R.id.menu_item_settings:
                startActivity(
                        new Intent(getActivity().getApplicationContext(),
                                com.velnenor.sleeppartner.bases.SettingsActivity.class));
                break;
            case R.id.menu_item_debug:
                startActivity(DebugActivity.launchIntent(getActivity().getApplicationContext()));
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * While recording, sets the wake-up text and opens GoodNightActivity. Since onResume and every
     * recorder event call this, GoodNightActivity opens on each of them while recording runs.
     * Otherwise the button shows the sleep text.
     */
    private void updateButton() {
        if (mSleepRecorder.isRunning()) {
            mSleepButton.setText(R.string.wakeup_btn_str);
            startActivity(GoodNightActivity.launchIntent(AlarmClockFragment.this
                    .getActivity()));
        } else {
            mSleepButton.setText(R.string.alarm_clock_sleep_buttion_text);
        }
    }
}
