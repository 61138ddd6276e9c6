/*
 * Shows the first-run welcome pager and sends the user on to TargetActivity. onCreate checks the
 * ignore-agreement extra and the accepted-terms flag from SleepPartnerPrefs. When terms are
 * accepted and the extra is absent, it starts TargetActivity and finishes. A ViewPager backed by
 * WelcomePagerAdapter shows the pages, and WelcomeOnPageChangeListener keeps the PagerDots
 * indicator on the selected page. The last page, WelcomeFragment5, calls lanunchMainActivity once
 * the terms are accepted.
 */
package com.velnenor.sleeppartner.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.TargetActivity;
import com.velnenor.sleeppartner.presenter.view.PagerDots;
import com.velnenor.sleeprec.util.DebugLog;

/**
 * WelcomeActivity is a presenter in MVP model.
 */
public class WelcomeActivity extends FragmentActivity {

    /**
     * Intent extra. When true, the welcome pages are shown even if the terms were accepted, and
     * the final terms page is left out.
     */
    public static final String EXTRA_KEY_IGNORE_AGREEMENT = "ignore_agreement";

    private static final int NUM_OF_PAGES = 6;
    /**
     * Page count used by the adapter. getItem builds one fragment for each index 0..5, so changing
     * this value needs matching cases there.
     */
    int mNumOfPages = 6;
    boolean mIgnoreAgreement;
    ViewPager mViewPager;
    WelcomeOnPageChangeListener mListener;
    PagerDots mDots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.d("this.getLocalClassName()" + this.getLocalClassName());

        mIgnoreAgreement = getIntent().getBooleanExtra(EXTRA_KEY_IGNORE_AGREEMENT, false);
        // The extra defaults to false, so a plain launch skips straight to TargetActivity once the
        // terms are accepted.
        if (!mIgnoreAgreement && SleepPartnerPrefs.isTermsAccepted(getApplicationContext())) {
            lanunchMainActivity();
            finish();
        }

        setContentView(R.layout.welcome);

        mListener = new WelcomeOnPageChangeListener();
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        WelcomePagerAdapter adapter = new WelcomePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(mListener);

        mDots = (PagerDots) findViewById(R.id.pager_dots);
        // Sizes the dot indicator from the adapter, so it matches the 5 or 6 pages actually shown.
        mDots.setCount(adapter.getCount());
    }

    @Override
    protected void onDestroy() {
        // Removes the listener added in onCreate before the activity is torn down.
        mViewPager.removeOnPageChangeListener(mListener);
        super.onDestroy();
    }

    /**
     * Builds the intent from the application context. Callers finish this activity themselves
     * afterwards.
     */
    public void lanunchMainActivity() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, TargetActivity.class);
        startActivity(intent);
    }

    /**
     * Implementation of onPageChangeListener for WelcomeFragments.
     */
    class WelcomeOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            // Empty implementation
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Empty implementation
        }

        @Override
        public void onPageSelected(int pos) {
            DebugLog.d("position=" + pos);
            // Moves the highlighted dot to the page just selected.
            mDots.setCurrentPosition(pos);
        }

    }

    /**
     * Implementation of PagerAdapter for WelcomeFragments.
     */
    class WelcomePagerAdapter extends FragmentPagerAdapter {

        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment;
            // Maps each page index to its fragment, with index 1 as the profile page; any index
            // past 5 throws.
            switch (i) {
                case 0:
                    fragment = new WelcomeFragment1();
                    break;
                case 1:
                    fragment = new WelcomeFragmentProfile();
                    break;
                case 2:
                    fragment = new WelcomeFragment2();
                    break;
                case 3:
                    fragment = new WelcomeFragment3();
                    break;
                case 4:
                    fragment = new WelcomeFragment4();
                    break;
                case 5:
                    fragment = new WelcomeFragment5();
                    break;
                default:
                    throw new IllegalArgumentException(
                        "item number must be lower than " + mNumOfPages);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // With the extra set, the count drops from 6 to 5, so index 5 (WelcomeFragment5, the
            // terms page) is never requested.
            return mIgnoreAgreement ? mNumOfPages - 1 : mNumOfPages;
        }

    }
}
