/*
 * Stand-in for the chart library's LineData: x labels and one data set.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {

    private final List<String> mXVals;

    private final LineDataSet mDataSet;

    public LineData(List<String> xVals, LineDataSet dataSet) {
        mXVals = xVals;
        mDataSet = dataSet;
    }

    public int getXValCount() {
        return mXVals.size();
    }

    public LineDataSet getDataSet() {
        return mDataSet;
    }
}
