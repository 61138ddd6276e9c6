/*
 * Builds a two-page ViewPager and opens it on the page named by the launching intent's extra. When
 * that page is the sleep log, and the activity is not being restored, it also shows a
 * SleepJudgeDialogFragment built from YesterdayBedTime's judge() result.
 */
package com.velnenor.sleeppartner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.velnenor.sleeppartner.presenter.AlarmClockFragment;
import com.velnenor.sleeppartner.presenter.SleepJudgeDialogFragment;
import com.velnenor.sleeppartner.presenter.SleepLogTimeTableFragment;
import com.velnenor.sleeprec.judge.YesterdayBedTime;

/**
 * The alarm list (page 0) and the sleep-log timetable (page 1). Opened on the timetable after a
 * night, it shows how last night's bedtime went.
 */
public class MainActivity extends AppCompatActivity {

    private static final String EXTRA_PAGE = "page";

    private static final int PAGE_SLEEP_LOG = 1;

    /**
     * The page index travels as an int extra and is read back in onCreate: 0 opens the alarm list
     * and 1 opens the sleep log.
     */
    public static Intent launchIntent(Context context, int page) {
        return new Intent(context, MainActivity.class).putExtra(EXTRA_PAGE, page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = (ViewPager) findViewById(R.id.main_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Every position except 1 yields the alarm page, so with a count of 2, position 0
                // is the alarm list.
                return position == PAGE_SLEEP_LOG
                        ? SleepLogTimeTableFragment.newInstance() : AlarmClockFragment.newInstance();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        // Without the extra, the pager opens on page 0, the alarm list.
        int page = getIntent().getIntExtra(EXTRA_PAGE, 0);
        pager.setCurrentItem(page);
        // On recreation the intent still asks for page 1, so the saved-state check keeps the
        // judgment dialog from being shown a second time.
        if (savedInstanceState == null && page == PAGE_SLEEP_LOG) {
            // The dialog is shown through the platform fragment manager, not the support manager
            // that the pager uses.
            SleepJudgeDialogFragment.newInstance(new YesterdayBedTime(this).judge())
                    .show(getFragmentManager(), "judge");
        }
    }
}
