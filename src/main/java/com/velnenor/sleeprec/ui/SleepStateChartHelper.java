/*
 * Plots estimated sleep states instead of raw motion. onEntriesChanged hands the entries to
 * SleepEstimator together with a listener, and drawSleepState builds the chart data only when that
 * listener receives the states. Each state becomes an x label of its local start time and a y
 * level from convertToEntryValue, drawn as a filled line on the left axis. Chart setup in
 * onInitializeChart matches the motion chart helpers, with the legend and the right axis hidden.
 */
package com.velnenor.sleeprec.ui;

import android.content.Context;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.velnenor.sleeprec.R;
import com.velnenor.sleeprec.SleepEstimationLogic;
import com.velnenor.sleeprec.SleepEstimator;
import com.velnenor.sleeprec.content.MotionEntries;
import com.velnenor.sleeprec.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/** A helper class to initialize State LineChart and draw estimated sleep states */
public class SleepStateChartHelper extends ChartHelper<LineChart> {

    private static final int DURATION_Y_AXIS_ANIM = 500;
    /**
     * Passed unchanged to SleepEstimator.start on every data change; it is fixed at construction.
     */
    private boolean mIsEnableBridge;

    public SleepStateChartHelper(Context context, LineChart chart, boolean isBridge) {
        super(context, chart);
        mIsEnableBridge = isBridge;
    }

    @Override
    protected void onInitializeChart(Context context, LineChart chart) {
        int textColor = UiUtils.getChartLabelTextColor(context);
        chart.setGridBackgroundColor(UiUtils.getChartBackgroundColor(context));
        chart.setNoDataText(context.getString(R.string.error_no_sleep_data_label));
        chart.setDescription(null);
        chart.setPinchZoom(true);
        chart.setDoubleTapToZoomEnabled(false);

        // Hide legend
        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        // Configure X axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(textColor);
        xAxis.setSpaceBetweenLabels(2);

        // Configure left Y axis
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(textColor);
        leftAxis.setGridColor(UiUtils.getChartGridColor(context));
        leftAxis.setDrawAxisLine(false);
        // Axis labels keep one decimal, so the levels read as 0.0, 1.0 and 2.0 in the default
        // locale's number format.
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                return String.format("%.1f", v);
            }
        });
        // Hide right Y axis
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    @Override
    protected void onEntriesChanged(MotionEntries entries) {
        // Nothing is drawn here. The chart keeps its previous data until the estimator calls
        // onSleepEstimated, which draws the returned states.
        SleepEstimator.start(mContext, new SleepEstimator.ResultListener() {
            @Override
            public void onSleepEstimated(final SleepEstimationLogic.SleepState[] states) {
                DebugLog.d("");
                drawSleepState(states);
            }
        },entries, mIsEnableBridge);
    }

    /**
     * Entries follow the array order, so the x axis shows states in the order the estimator
     * returned them.
     */
    private void drawSleepState(SleepEstimationLogic.SleepState[] states) {
        // Skips drawing when mContext is null, because the data set label and colors below are
        // read through it.
        if (mContext != null) {
            DateTimeZone zone = DateTimeZone.getDefault();
            List<String> times = new ArrayList<>(states.length);
            List<Entry> values = new ArrayList<>(states.length);
            for (int i = 0; i < states.length; i++) {
                SleepEstimationLogic.SleepState state = states[i];
                DateTime start = state.getStartTime();
                DateTime local = start.withZone(zone);
                // Labels are HH:mm in the device's default zone. The index i is both the list
                // position and the entry's x index, which keeps labels and values aligned.
                times.add(i, local.toString(ISODateTimeFormat.hourMinute()));
                values.add(new Entry(convertToEntryValue(state), i));
            }
            String dataSetLabel = mContext.getString(R.string.sleep_data_set_label);
            LineDataSet dataSet = new LineDataSet(values, dataSetLabel);
            dataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float v) {
                    return String.format("%.1f", v);
                }
            });
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setDrawCircles(false);
            dataSet.setDrawValues(false);
            dataSet.setDrawFilled(true);
            dataSet.setColor(UiUtils.getAccentColor(mContext));
            dataSet.setFillColor(UiUtils.getAccentColor(mContext));

            // Calculate average Y
            float ySum = dataSet.getYValueSum();
            float average = ySum / states.length;
            // The axis top is the mean level plus 2, rounded. For example, awake, light, deep and
            // deep sum to 3, giving a mean of 0.75, then 2.75, and a top of 3. Because the mean is
            // at least 0, the top is never below 2, the awake level.
            float maxYValue = Math.round(average + 2);

            // Set Y axis max value
            YAxis leftAxis = mChart.getAxisLeft();
            leftAxis.setAxisMaxValue(maxYValue);
            leftAxis.setLabelCount(((int) maxYValue) / 10);
            LineData datas = new LineData(times, dataSet);
            // setData replaces the chart's data, and the Y animation replays on every estimate.
            mChart.setData(datas);
            mChart.animateY(DURATION_Y_AXIS_ANIM);
        }
    }

    /**
     * Maps awake to 2, light to 1 and deep to 0, so awake plots highest.
     */
    private float convertToEntryValue(SleepEstimationLogic.SleepState state) {
        float value = 0f;
        switch (state.getState()) {
            case SleepEstimationLogic.SleepState.STATE_AWAKE: value = 2; break;
            case SleepEstimationLogic.SleepState.STATE_LIGHT: value = 1; break;
            case SleepEstimationLogic.SleepState.STATE_DEEP: value = 0; break;
            // An unknown state plots as 0, the same height as deep. Only its start time is
            // logged.
            default:
                DebugLog.w("Unkown value = " + state.getStartTime());
                break;
        }
        return value;
    }
}
