package com.velnenor.sleeppartner.bases;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.sleeppartner.R;

import java.util.Calendar;

/**
 * An alarm's time over its days-of-week line; live, it shows the current time, kept up to date.
 */
public class DigitalClock extends LinearLayout {

    private TextView mTimeDisplay;

    private boolean mLive = true;

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            updateTime(Calendar.getInstance());
            postDelayed(this, 60000 - System.currentTimeMillis() % 60000);
        }
    };

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTimeDisplay = (TextView) findViewById(R.id.timeDisplay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mLive) {
            mTicker.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mTicker);
    }

    public void setLive(boolean live) {
        mLive = live;
        if (!live) {
            removeCallbacks(mTicker);
        }
    }

    public void updateTime(Calendar c) {
        mTimeDisplay.setText(Alarms.formatTime(getContext(), c));
    }
}
