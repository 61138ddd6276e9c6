/*
 * Fills a row of hour labels, inflated into this LinearLayout, with two-hour steps from a start
 * time. setStartTime writes each label and sets its weight and gravity so the labels line up with
 * evenly spaced marks, and it hides children past the label count. setCount takes effect on the
 * next setStartTime call with a different time. If setCount is never called, the first
 * setStartTime fixes the count at the number of children.
 */
package com.velnenor.sleeppartner.presenter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.sleeppartner.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class SlotLabelView extends LinearLayout {
    
    private static final int INTERVAL_HOURS = 2;
    private int mCount = -1;
    private DateTime mStartTime;

    public SlotLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_slot_label, this, true);
    }
    
    public SlotLabelView(Context context) {
        this(context, null);
    }
    
    public SlotLabelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public void setStartTime(DateTime time) {
        // An unchanged time returns here, so a count given to setCount is not applied until a
        // different start time arrives.
        if (mStartTime != null && mStartTime.isEqual(time)) return;
        
        mStartTime = time;
        
        if (mCount == -1) {
            mCount = getChildCount();
        }
        
        for (int i = 0; i < mCount; i++) {
            View view = getChildAt(i);
            if (view instanceof TextView) {
                TextView labelView = (TextView) view;
                // A 21:00 start gives labels 21, 23, 1, 3. The hour wraps past midnight because
                // plusHours moves the whole date-time.
                DateTime labelTime = mStartTime.plusHours(i * INTERVAL_HOURS);
                labelView.setText(toSimpleTime(labelTime));
                labelView.setVisibility(View.VISIBLE);
                // Label i stands on hour mark i, at i / (mCount - 1) of the width: the first
                // starts at its mark, the last ends at its own, and the others are centred on it.
                LayoutParams params = (LayoutParams) labelView.getLayoutParams();
                // With mCount 4 the weights are 0.5, 1, 1, 0.5, which total 3. The edge labels
                // each take one sixth of the width and the inner labels one third each, so the
                // inner centres fall at 1/3 and 2/3.
                params.weight = (i == 0 || i == mCount - 1) ? 0.5f : 1f;
                labelView.setLayoutParams(params);
                labelView.setGravity(i == 0 ? Gravity.START
                        : i == mCount - 1 ? Gravity.END : Gravity.CENTER_HORIZONTAL);
            }
        }
        
        // Children from mCount on are set to GONE, so lowering the count takes surplus labels out
        // of the layout.
        for (int i = mCount; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof TextView) {
                ((TextView)view).setVisibility(View.GONE);
            }
        }
    }
    
    public DateTime getStartTime() {
        return mStartTime;
    }
    
    private static String toSimpleTime(DateTime time) {
        // Prints only the hour of day, 0–23, with no zero padding: 07:40 shows as 7.
        DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendHourOfDay(0).toFormatter();
        return time.toString(formatter);
    }

    public void setCount(int count) {
        mCount = count;
    }
}
