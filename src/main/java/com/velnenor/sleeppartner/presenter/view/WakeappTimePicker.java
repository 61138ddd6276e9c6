/*
 * Combines an hours NumberPicker and a minutes NumberPicker, inflated from a layout, into a time
 * picker over 0–23 hours. Its hour labels and AM/PM text follow the device's 12/24-hour setting.
 * Moving the minutes past 59, or back past 0, carries into the hour. Each change from the pickers
 * reports the hour and minute to one OnValueChangeListener. Disabling shows an overlay that
 * swallows touches rather than disabling the pickers themselves.
 */
package com.velnenor.sleeppartner.presenter.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velnenor.sleeppartner.LogUtils;
import com.velnenor.sleeppartner.R;

import java.util.Calendar;

public class WakeappTimePicker extends LinearLayout {
    
    private NumberPicker mHoursPicker;
    
    private NumberPicker mMinutesPicker;

    private TextView mAmPm;
    
    private ImageView mDisableView;
    
    private OnValueChangeListener mListener;
    
    private static final String AM_PM_FORMAT_TEXT = "a";

    public interface OnValueChangeListener {
        public void onValueChange(int hours, int minutes);
    }

    /**
     * Turns a 0–23 hour value into its label. In 12-hour mode the h pattern maps 0 to 12 and 13 to
     * 1.
     */
    private static class TimeFormatter implements NumberPicker.Formatter {

        /** 'h' time format for 12-hour time format */
        private static final String TIME_FORMAT_12 = "h";
        /** 'k' time format for 24-hour time format */
        private static final String TIME_FORMAT_24 = "k";

        private Context mContext;

        public TimeFormatter(Context context) {
            this.mContext = context;
        }

        @Override
        public String format(int value) {

            // Only HOUR_OF_DAY is set. The other fields keep the current time, which single-letter
            // patterns do not print.
            final Calendar calendar = Calendar.getInstance(mContext.getResources().getConfiguration().locale);
            calendar.set(Calendar.HOUR_OF_DAY, value);
            
            final String formatText;

            if (android.text.format.DateFormat.is24HourFormat(mContext)) {
                formatText = android.text.format.DateFormat.format(TIME_FORMAT_24, calendar).toString();
            } else {
                formatText = android.text.format.DateFormat.format(TIME_FORMAT_12, calendar).toString();
            }
            
            return formatText;
        }
    }

    public WakeappTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.view_wakeapp_timepicker, this);

        mAmPm = (TextView) layout.findViewById(R.id.am_pm);

        mHoursPicker = (NumberPicker) layout.findViewById(R.id.numpicker_hours);
        mHoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                dispatchChange();
                updateAmPm();
            }
        });
        mHoursPicker.setFormatter(new TimeFormatter(getContext()));
        
        mMinutesPicker = (NumberPicker) layout.findViewById(R.id.numpicker_minutes);
        mMinutesPicker.setFormatter(new NumberPicker.Formatter() {
            
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        mMinutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Treats a step from 59 to 0 as a forward wrap and a step from 0 to 59 as a
                // backward one: 10:59 scrolled forward becomes 11:00.
                if (oldVal == 59 && newVal == 0) {
                    incrementHours();
                } else if (oldVal == 0 && newVal == 59) {
                    decrementHours();
                }

                // Runs after any carry, so the listener and the AM/PM text see the adjusted hour.
                dispatchChange();
                updateAmPm();
            }
        });

        // Hours stay 0–23 in both display modes; only the formatter changes how they are labelled.
        setMaxValue(23, 59);
        setMinValue(0, 0);
        
        mDisableView = (ImageView) layout.findViewById(R.id.numpicker_disable_view);
        mDisableView.setVisibility(GONE);
        // Consuming every touch means that, once setEnabled(false) shows this view, touches on it
        // go no further.
        mDisableView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Keep the pickers from taking focus
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setMaxValue(int hours, int minutes) {
        mHoursPicker.setMaxValue(hours);
        mMinutesPicker.setMaxValue(minutes);
    }

    public void setMinValue(int hours, int minutes) {
        mHoursPicker.setMinValue(hours);
        mMinutesPicker.setMinValue(minutes);
    }

    public void setValue(int hours, int minutes) {
        mHoursPicker.setValue(hours);
        mMinutesPicker.setValue(minutes);
        // Refreshes the AM/PM text for the new hour.
        updateAmPm();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the overlay is toggled. super.setEnabled is not called, so this layout's own
        // enabled state is unchanged.
        if (enabled) {
            mDisableView.setVisibility(GONE);
        } else {
            mDisableView.setVisibility(VISIBLE);
        }
    }
    
    public int getHours() {
        return mHoursPicker.getValue();
    }

    public int getMinutes() {
        return mMinutesPicker.getValue();
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        LogUtils.d("onValueChange");
        mListener = listener;
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Refreshing on becoming visible picks up a 12/24-hour setting changed while the window
        // was hidden.
        if (visibility == View.VISIBLE) {
            updateAmPm();
            mHoursPicker.setFormatter(new TimeFormatter(getContext()));
        }
    }
    
    private void dispatchChange() {
        if (mListener != null) {
            mListener.onValueChange(mHoursPicker.getValue(), mMinutesPicker.getValue());
        }
    }
    
    private void incrementHours() {
        int val = mHoursPicker.getValue() + 1;
        // Going past the maximum wraps to 0, so 23:59 moving forward becomes 0:00.
        if (val > mHoursPicker.getMaxValue()) {
            val = 0;
        }
        
        mHoursPicker.setValue(val);
    }
    
    private void decrementHours() {
        int val = mHoursPicker.getValue() - 1;
        // Going below the minimum wraps to the maximum, so 0:00 moving back becomes 23:59.
        if (val < mHoursPicker.getMinValue()) {
            val = mHoursPicker.getMaxValue();
        }
        
        mHoursPicker.setValue(val);
    }

    private void updateAmPm() {

        final Calendar calendar = Calendar.getInstance(getContext().getResources().getConfiguration().locale);
        calendar.set(Calendar.HOUR_OF_DAY, mHoursPicker.getValue());

        // In 12-hour mode the a pattern prints the AM/PM marker for the current hour. In 24-hour
        // mode the marker is hidden.
        if (!android.text.format.DateFormat.is24HourFormat(getContext())) {
            final String formattedText = (String) android.text.format.DateFormat.format(AM_PM_FORMAT_TEXT, calendar);
            mAmPm.setText(formattedText);

            mAmPm.setVisibility(View.VISIBLE);
        } else {
            mAmPm.setVisibility(View.GONE);
        }
    }
}
