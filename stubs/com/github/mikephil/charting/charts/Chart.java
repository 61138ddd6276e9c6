/*
 * Stand-in for the chart library (com.github.mikephil.charting, its 2.x API), which no registry
 * here serves: the members the app's chart helpers call. A chart is a View over its LineData.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.LineData;

public abstract class Chart extends View {

    protected LineData mData;

    protected String mNoDataText = "No chart data available.";

    protected String mDescription;

    private final Legend mLegend = new Legend();

    private final XAxis mXAxis = new XAxis();

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public boolean isEmpty() {
        return mData == null || mData.getDataSet().getEntryCount() == 0;
    }

    public void clearValues() {
        if (mData != null) {
            mData.getDataSet().clear();
        }
        invalidate();
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    /** Redraws at once: the stand-in does not animate. */
    public void animateY(int durationMillis) {
        invalidate();
    }
}
