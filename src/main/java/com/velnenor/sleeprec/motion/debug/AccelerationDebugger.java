/*
 * Dumps accelerometer events to a CSV file in the app's external "dump" directory while the
 * debugger is enabled. enable() opens a new file named from the current date, resets the row
 * counter and writes a header of device and app details as "#," comment lines.
 * onAccelerationChanged then appends one flushed row per event, and disable() closes the file and
 * asks the media scanner to index it, with onScanCompleted only logging the result. A lock on this
 * instance guards the enabled flag and the open and close steps, so a repeated enable or disable
 * call does nothing.
 */
package com.velnenor.sleeprec.motion.debug;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import com.velnenor.sleeprec.sensor.AccelerationEvent;
import com.velnenor.sleeprec.sensor.WakefulAccelerometer;
import com.velnenor.sleeprec.util.DebugLog;
import com.velnenor.sleeprec.util.TimeUtils;

import java.io.File;
import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Debugger class to dump the acceleration data in CSV files.
 *
 */
public class AccelerationDebugger implements WakefulAccelerometer.AccelerationEventListener,
        MediaScannerConnection.OnScanCompletedListener {

    private static final String TAG = AccelerationDebugger.class.getSimpleName();

    private static final String ACC_FILE_SUFFIX = "acc_dump";

    private static final String MIME_TYPE_CSV = "text/csv";

    private static final String EXTENSION_CSV = "csv";

    private static final String DUMP_DIR = "dump";

    /**
     * Changed only inside synchronized (this), and read under the same lock before each event is
     * written.
     */
    private boolean mEnabled;

    private CsvFileWriter mSensorWriter;

    private String mPath;

    private String mSensorFilePath;

    private Context mContext;

    /**
     * Row counter, reset to 0 for each new file and pre-incremented per event, so the first data
     * row has ID 1.
     */
    private long mSensorEventId;

    public AccelerationDebugger(Context context) {
        mEnabled = false;
        mSensorEventId = 0;

        mContext = context;

        File dumpDir = context.getExternalFilesDir(DUMP_DIR);
        // getExternalFilesDir returns null when external storage is unavailable, and mPath is then
        // stored as null.
        mPath = dumpDir != null ? dumpDir.getPath() : null;
    }

    /**
     * Enables the debugger.
     */
    public void enable() {
        synchronized (this) {
            if (!mEnabled) {
                initWriters();
                mEnabled = true;
            }
        }
    }

    private void initWriters() {
        DateTime currentTime = DateTime.now();
        String dateString = TimeUtils.toSimpleDateTime(currentTime);
        String timestamp = currentTime.toString(ISODateTimeFormat.dateHourMinuteSecond());

        try {
            mSensorEventId = 0;
            // CsvFileWriter opens the file in append mode, so if toSimpleDateTime yields the same
            // string for two sessions, the second session's header and rows are added to the same
            // file.
            mSensorFilePath = mPath + "/" + dateString + "_" + ACC_FILE_SUFFIX + ".csv";
            mSensorWriter = new CsvFileWriter(mSensorFilePath);

            writeHeader(timestamp, mSensorWriter);
        } catch (IOException e) {
            DebugLog.d("I/O error : " + e.getMessage());
        }
    }

    private void writeHeader(String timestamp, CsvFileWriter fileWriter) throws IOException {

        fileWriter.writeComment("TIME," + timestamp)
                .writeComment("PRODUCT," + Build.PRODUCT)
                .writeComment("MANUFACTURER," + Build.MANUFACTURER)
                .writeComment("VERSION," + Build.VERSION.RELEASE)
                .writeComment("HARDWARE," + Build.HARDWARE)
                .writeComment("SERIAL," + Build.SERIAL)
                .writeComment("BUILD," + Build.DISPLAY)
                .writeComment("TYPE," + Build.TYPE);

        PackageManager manager = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = manager.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);

            fileWriter.writeComment("APP," + packageInfo.packageName)
                    .writeComment("APP_VERSION_NAME," + packageInfo.versionName)
                    .writeComment("APP_VERSION_CODE," + packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.d("Package not found : " + e.getMessage());
        }

        // Flushed so the header reaches the file even if no events arrive before disable.
        fileWriter.flush();
    }

    /**
     * Disables the debugger.
     */
    public void disable() {
        synchronized (this) {
            if (mEnabled) {
                closeWriters();
                mEnabled = false;
            }
        }
    }

    private void closeWriters() {
        try {
            if (mSensorWriter != null) {
                mSensorWriter.close();
            }
            // Runs only when close did not throw, so an I/O error on close skips the media scan.
            onWritersClosed();
        } catch (IOException e) {
            DebugLog.d(e.getMessage());
        }
    }

    private void onWritersClosed() {
        // Scans the CSV file just written, so that the new dump is indexed.
        String[] path = {mSensorFilePath};
        String[] mimeType = {MIME_TYPE_CSV};
        MediaScannerConnection.scanFile(mContext, path, mimeType, this);
    }

    @Override
    public void onAccelerationChanged(AccelerationEvent event) {

        synchronized (this) {

            if (!mEnabled) {
                return;
            }

        }

        // Wall-clock time of writing, stored beside the sensor's own event timestamp in each row.
        long timestamp = System.currentTimeMillis();
        AccelerationCsvData data = new AccelerationCsvData(++mSensorEventId, timestamp, event);
        try {
            writeSensorData(data);
        } catch (IOException e) {
            DebugLog.d("I/O error : " + e.getMessage());
        }
    }

    @Override
    public void onFlushCompleted() {
        // Do nothing;
    }

    private void writeSensorData(CsvObject csv) throws IOException {
        if (mSensorWriter != null) {
            // Flushing after every row means the file holds every event written so far at any
            // moment, at the cost of one flush per event.
            mSensorWriter.writeNext(csv).flush();
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        DebugLog.d("SCAN COMPLETED : " + uri);
    }
}
