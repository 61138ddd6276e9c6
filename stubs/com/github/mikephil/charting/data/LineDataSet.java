/*
 * Stand-in for the chart library's LineDataSet: the entries and how they are drawn.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.List;

/**
 * The stub's chart reads only the entries, the fill flag and the colors. Circles, values,
 * formatter and axis dependency are stored but unused, unlike in the library, which draws and
 * scales by them.
 */
public class LineDataSet {

    private final List<Entry> mEntries;

    private final String mLabel;

    private ValueFormatter mValueFormatter;

    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;

    private boolean mDrawCircles = true;

    private boolean mDrawValues = true;

    private boolean mDrawFilled;

    private int mColor = 0xFF8CEAFF;

    private int mFillColor = 0xFF8CEAFF;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    public int getEntryCount() {
        return mEntries.size();
    }

    public void clear() {
        mEntries.clear();
    }

    public float getYValueSum() {
        float sum = 0;
        for (Entry entry : mEntries) {
            sum += entry.getVal();
        }
        return sum;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public int getFillColor() {
        return mFillColor;
    }
}
