package com.velnenor.sleeppartner.bases;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.sleeppartner.R;

import java.util.Calendar;

/**
 * An alarm's time over its days-of-week line.
 */
public class DigitalClock extends LinearLayout {

    private TextView mTimeDisplay;

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTimeDisplay = (TextView) findViewById(R.id.timeDisplay);
    }

    /** Live, it shows the current time; otherwise the time given to updateTime. */
    public void setLive(boolean live) {
        if (live) {
            updateTime(Calendar.getInstance());
        }
    }

    public void updateTime(Calendar c) {
        mTimeDisplay.setText(Alarms.formatTime(getContext(), c));
    }
}
