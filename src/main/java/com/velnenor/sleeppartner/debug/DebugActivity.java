/*
 * Debug menu screen whose buttons open other debug screens and export logcat to a text file. The
 * export button toggles. The first press opens a timestamped file in the app's external files
 * directory, writes an app and device header, and starts a LogcatMonitor with this activity as
 * listener. A second press while capture is still running closes the file and stops the monitor.
 * onLogOutput, called on the monitor's thread, writes each line and ends capture itself when it
 * reads a marker logged at the click, then posts a media scan and dialog dismissal to the main
 * thread through mHandler.
 */
package com.velnenor.sleeppartner.debug;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeprec.content.UseHistory;
import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.util.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * The entry point of debug menu.
 * This activity will link to other debug related activities from the layout.
 */
public class DebugActivity extends ActionBarActivity
        implements LogcatMonitor.LogListener {

    /**
     * Create intent to lunch this activity.
     *
     * @param context Any context.
     * @return The intent.
     */
    public static Intent launchIntent(Context context) {
        Intent intent = new Intent(context, DebugActivity.class);
        return intent;
    }

    /**
     * Non-null only while a capture runs; the export button uses it to choose between starting and
     * stopping.
     */
    private LogcatMonitor mMonitor = null;
    /**
     * Number of log lines written to the current file, reset at each start and manual stop.
     */
    private int mCounter;
    private OutputStreamWriter mWriter;
    private File mFile;
    /**
     * Unique text logged at each export click; a logcat line containing it ends the capture.
     */
    private String mMark;
    ProgressDialogFragment mDialog;
    /**
     * Created on the main thread in onCreate, so runnables posted to it from the monitor thread
     * run on the main thread.
     */
    Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        mHandler = new Handler();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_debug, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        return super.onCreateDialog(id);
    }

    private void setupViews() {
        Button buttonExportLogcat = (Button) findViewById(R.id.button_export_logcat);
        buttonExportLogcat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged before the monitor starts. Logcat first prints the buffered log and then
                // follows new lines, so the capture holds everything up to this click and stops at
                // this marker. The millisecond timestamp keeps a marker from an earlier click from
                // matching.
                mMark = "LOG_FINISH_MARK_" + System.currentTimeMillis();
                android.util.Log.i("DebugActivity", mMark);

                if (mMonitor == null) {
                    showProgress();
                    // 保存用ファイル準備
                    try {
                        File dir = getExternalFilesDir(null);
                        // The stream is opened in append mode, so an existing file with the same
                        // name is extended rather than replaced.
                        mFile = new File(dir, makeFilePath("logcat"));
                        mWriter = new OutputStreamWriter(
                                new FileOutputStream(mFile, true),
                                Charset.defaultCharset());
                        printDeviceInfo(mWriter, DebugActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Without a file there is nothing to capture into. The dialog may not be
                        // showing yet, so its fragment is dismissed.
                        mDialog.dismiss();
                        return;
                    }

                    // mWriter and mFile must be set before the monitor starts, because onLogOutput
                    // writes to them from the first line on.
                    mCounter = 0;
                    // ログ取得開始
                    mMonitor = new LogcatMonitor(DebugActivity.this);
                    mMonitor.start();
                } else {
                    // Manual stop while a capture is still running; an error on close is ignored.
                    try {
                        mWriter.close();
                    } catch (IOException e) {
                    }

                    mMonitor.stop();
                    mMonitor = null;

                    DebugLog.d("stop: count=" + mCounter);
                    mCounter = 0;
                }
            }
        });

        Button buttonUseHistory = (Button) findViewById(R.id.button_use_history);
        buttonUseHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), UseHistoryDebugActivity.class);
                startActivity(intent);
            }
        });

        Button buttonSleepLogString = (Button) findViewById(R.id.button_sleep_log_string);
        buttonSleepLogString.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = SleepLogDebugActivity.launchStringListIntent(getApplicationContext());
                startActivity(intent);
            }
        });

        Button buttonSleepLogGraph = (Button) findViewById(R.id.button_sleep_log_graph);
        buttonSleepLogGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = SleepLogDebugActivity.launchGraphIntent(getApplicationContext());
                startActivity(intent);
            }
        });

        Button buttonAddDummySleepLogs = (Button) findViewById(R.id.button_add_dummy_sleep_log);
        buttonAddDummySleepLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DummyLogActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Writes a fixed header with the app version and device build fields. Any write error is
     * ignored, which can leave the header partial.
     */
    private static void printDeviceInfo(OutputStreamWriter writer, Context context) {
        try {
            writer.write("========<< App/Device Info >>==================================\n");
            writer.write("APP VERSION CODE:" + getVersionCode(context) + "\n");
            writer.write("APP VERSION NAME:" + getVersionName(context) + "\n");
            writer.write("MANUFACTURER:" + Build.MANUFACTURER + "\n");
            writer.write("MODEL:" + Build.MODEL + "\n");
            writer.write("ID:" + Build.ID + "\n");
            writer.write("===========================================================\n");

        } catch (IOException e) {

        }
    }

    /**
     * Called with "logcat" at 21:45:09, this gives a name of the form yyyyMMdd214509_logcat.txt,
     * using the default time zone and locale.
     */
    private static String makeFilePath(String fileName) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = sdf.format(new Date());

        return date + "_" + fileName + ".txt";
    }

    /**
     * Returns 0 when the package is not found.
     */
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns an empty string when the package is not found; otherwise the manifest versionName,
     * which may be null.
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onLogOutput(String log) {

        // Runs on the LogcatMonitor thread, not the main thread. Empty lines are skipped here as
        // well as in the monitor.
        if (TextUtils.isEmpty(log)) {
            return;
        }

        try {
            // The test is > 0, not >= 0. In -v time format the marker follows the timestamp and
            // tag, so it does not sit at index 0. On a match the file is closed and the monitor
            // stopped from this worker thread; the thread leaves its loop after its next read.
            if (log.indexOf(mMark) > 0) {
                mWriter.flush();
                mWriter.close();

                mMonitor.stop();
                mMonitor = null;

                // File scanning and dialog work go to the main thread through mHandler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.d("monitor stop: count=" + mCounter);

                        // Registers the finished file with the media store as plain text.
                        String[] paths = {mFile.getPath()};
                        String[] mimetypes = {"text/plain"};

                        MediaScannerConnection.scanFile(DebugActivity.this, paths, mimetypes,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        DebugLog.d("onScanCompleted() " + path);
                                    }
                                });

                        dismissProgress();
                    }
                });
            } else {
                // Lines before the marker are copied with a newline added. An IOException, such as
                // a write after the file was closed, is ignored.
                mWriter.write(log + "\n");
                mCounter++;
            }
        } catch (IOException e) {
        }
    }

    /**
     * mDialog is kept so the marker path can dismiss it later.
     */
    private void showProgress() {
        mDialog = ProgressDialogFragment.newInstance("Log export", "now saving...");
        mDialog.show(getFragmentManager(), "progress");
    }

    /**
     * Does nothing when no fragment was created or the fragment has no Dialog yet.
     */
    private void dismissProgress() {
        if (mDialog != null) {
            Dialog dialog = mDialog.getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Builds one UseHistory row with the given type and time and inserts it through the provider.
     */
    private static void saveHistory(ContentResolver resolver, DateTime fromWhen, int type) {
        UseHistory history = new UseHistory();
        history.setType(type);
        history.setTimeStamp(fromWhen);
        resolver.insert(SleeprecContract.UseHistories.CONTENT_URI, history.toContentValues());
    }

    /**
     * On a background thread, inserts five fixed UseHistory rows around last night: screen on at
     * 21:30, user present at 22:30 and screen off at 23:30 yesterday, then screen on at 02:10 and
     * off at 03:10 today. It then shows a toast on the main thread.
     */
    private class AddDummyLogTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            ContentResolver resolver = getContentResolver();
            DateTime now = DateTime.now();

            saveHistory(resolver, now.minusDays(1).withTime(21, 30, 0, 0), UseHistory.Type.ACTION_SCREEN_ON);
            saveHistory(resolver, now.minusDays(1).withTime(22, 30, 0, 0), UseHistory.Type.ACTION_USER_PRESENT);
            saveHistory(resolver, now.minusDays(1).withTime(23, 30, 0, 0), UseHistory.Type.ACTION_SCREEN_OFF);
            saveHistory(resolver, now.withTime(2, 10, 0, 0), UseHistory.Type.ACTION_SCREEN_ON);
            saveHistory(resolver, now.withTime(3, 10, 0, 0), UseHistory.Type.ACTION_SCREEN_OFF);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Toast.makeText(
                    DebugActivity.this,
                    "Logs have been added",
                    Toast.LENGTH_LONG)
                    .show();
        }
    }
}
