/*
 * Debug screen with three buttons that each store one dummy SleepRecord for last night through the
 * Sleeprec content provider. All three use a target bed-in of 23:00 yesterday, a target wake-up of
 * 07:00 today and an end time 1 ms after 07:00; they differ only in start time. insertLogs first
 * deletes records whose start_time falls between noon yesterday and now. Pressing any button
 * therefore replaces last night's record instead of adding another.
 */
package com.velnenor.sleeppartner.debug;

import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeprec.content.SleepRecord;
import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.util.TimeUtils;

import org.joda.time.DateTime;

/**
 * An activity that we put debug dummy log from.
 */
public class DummyLogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy_log);
        setupView();
    }

    private void setupView() {
        Button goodDummyLogButton = (Button) findViewById(R.id.good_dummy_log);
        goodDummyLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three presets differ only in start time. This one starts at 22:00 yesterday,
                // against a target bed-in at 23:00 yesterday and a 07:00 target wake-up.
                SleepRecord sleepRecord = new SleepRecord();
                sleepRecord.setTargetBedInTime(DateTime.now().minusDays(1).withTime(23, 0, 0, 0));  //23:00
                sleepRecord.setStartTime(DateTime.now().minusDays(1).withTime(22, 0, 0, 0)); // 22:00
                sleepRecord.setTargetWakeUpTime(DateTime.now().withTime(7, 0, 0, 0)); //07:00
                // The end is 07:00:00.001, one millisecond past the target wake-up.
                sleepRecord.setEndTime(DateTime.now().withTime(7, 0, 0, 1)); //07:00
                insertLogs(sleepRecord);
            }
        });

        Button notGoodDummyLogButton = (Button) findViewById(R.id.not_good_dummy_log);
        notGoodDummyLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SleepRecord sleepRecord = new SleepRecord();
                sleepRecord.setTargetBedInTime(DateTime.now().minusDays(1).withTime(23, 0, 0, 0));  //23:00
                // Starts 30 minutes after the target bed-in.
                sleepRecord.setStartTime(DateTime.now().minusDays(1).withTime(23, 30, 0, 0)); // 23:30
                sleepRecord.setTargetWakeUpTime(DateTime.now().withTime(7, 0, 0, 0)); //07:00
                sleepRecord.setEndTime(DateTime.now().withTime(7, 0, 0, 1)); //07:00
                insertLogs(sleepRecord);
            }
        });

        Button badDummyLogButton = (Button) findViewById(R.id.bad_dummy_log);
        badDummyLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SleepRecord sleepRecord = new SleepRecord();
                sleepRecord.setTargetBedInTime(DateTime.now().minusDays(1).withTime(23, 0, 0, 0));  //23:00
                // Starts at 01:00 today, two hours after the target bed-in.
                sleepRecord.setStartTime(DateTime.now().withTime(1, 0, 0, 0)); // 1:00
                sleepRecord.setTargetWakeUpTime(DateTime.now().withTime(7, 0, 0, 0)); //07:00
                sleepRecord.setEndTime(DateTime.now().withTime(7, 0, 0, 1)); //07:00
                insertLogs(sleepRecord);
            }
        });
    }

    /**
     * The window covers every preset start from 22:00 yesterday to 01:00 today, as long as the
     * button is pressed after 01:00. If pressed earlier, a 01:00 start lies after now, so an older
     * row with that start is not deleted.
     */
    private void insertLogs(SleepRecord struct) {
        // Gets the start time: noon of the previous day.
        String startUtc = TimeUtils.getUtcInIso8601(
                DateTime.now().minusDays(1).withTime(12, 0, 0, 0));

        // Gets the end time: now.
        String endUtc = TimeUtils.getUtcInIso8601(DateTime.now());
        ContentResolver resolver = getContentResolver();
        String selection = "start_time BETWEEN ? AND ?";
        final String[] selectionArgs = {startUtc, endUtc};
        // BETWEEN compares ISO-8601 UTC strings, so matching relies on start_time being stored in
        // the same string form. Delete runs before insert so the new row is not itself removed.
        resolver.delete(SleeprecContract.Records.CONTENT_URI, selection, selectionArgs);
        resolver.insert(SleeprecContract.Records.CONTENT_URI, struct.toContentValues());
    }
}
