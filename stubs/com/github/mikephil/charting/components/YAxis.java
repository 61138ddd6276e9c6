/*
 * Stand-in for the chart library's YAxis: its settings; the maximum scales the drawn line.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.utils.ValueFormatter;

/**
 * Only the text color and the maximum are ever read. The library also draws labels, grid and axis
 * line from the other settings.
 */
public class YAxis {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private int mTextColor = Color.BLACK;

    private int mGridColor = Color.GRAY;

    private boolean mDrawAxisLine = true;

    private boolean mEnabled = true;

    private float mAxisMaxValue = Float.NaN;

    private int mLabelCount = 6;

    private ValueFormatter mValueFormatter;

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setAxisMaxValue(float max) {
        mAxisMaxValue = max;
    }

    public float getAxisMaxValue() {
        return mAxisMaxValue;
    }

    public void setLabelCount(int count) {
        mLabelCount = count;
    }
}
