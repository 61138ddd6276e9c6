/*
 * Base for MPAndroidChart wrappers that set a chart up once and redraw it whenever the motion
 * entries change; subclasses supply the setup and the data mapping.
 */
package com.velnenor.sleeprec.ui;

import android.content.Context;

import com.github.mikephil.charting.charts.Chart;
import com.velnenor.sleeprec.content.MotionEntries;

public abstract class ChartHelper<T extends Chart> {

    protected Context mContext;
    protected T mChart;

    /**
     * onInitializeChart runs from this constructor, before any subclass field initializer or
     * constructor body, so the hook cannot rely on subclass state.
     */
    public ChartHelper(Context context, T chart) {
        mContext = context;
        mChart = chart;
        initializeChart(mContext, mChart);
        mChart.invalidate();
    }

    private void initializeChart(Context context, T chart) {
        onInitializeChart(mContext, mChart);
    }

    /**
     * After destroy, getChart returns null.
     */
    public void destroy() {
        if (mChart != null) {
            if (!mChart.isEmpty()) {
                mChart.clearValues();
                mChart.clear();
            }
            mChart = null;
            mContext = null;
        }
    }

    public T getChart() {
        return mChart;
    }

    public void setEntries(MotionEntries entries) {
        onEntriesChanged(entries);
        mChart.invalidate();
    }

    protected abstract void onEntriesChanged(MotionEntries entries);

    protected abstract void onInitializeChart(Context context, T chart);
}
