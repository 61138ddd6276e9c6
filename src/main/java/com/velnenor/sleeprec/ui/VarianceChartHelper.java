/*
 * Sets up a line chart once, then replaces its data with the variance of each motion entry, scaled
 * by 1000 and drawn as a filled line. onInitializeChart sets colors, zoom and axes, and hides the
 * legend and the right axis. onEntriesChanged builds a local start-time label and a value for each
 * entry, sets the left axis top from the mean, and animates the redraw. Both methods are
 * ChartHelper hooks that use its mContext and mChart.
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
import com.velnenor.sleeprec.content.MotionEntries;
import com.velnenor.sleeprec.content.MotionEntry;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/** A helper class to initialize Variance LineChart and changes data bound to the chart*/
public class VarianceChartHelper extends ChartHelper<LineChart> {

    /**
     * Y animation length in milliseconds, replayed on every data change.
     */
    private static final int DURATION_Y_AXIS_ANIM = 500;

    public VarianceChartHelper(Context context, LineChart chart) {
        super(context, chart);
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
        // Axis labels use one decimal in the default locale's number format.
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
        int entrySize = entries.size();
        // The device's default zone is read once per update and applied to every label.
        DateTimeZone zone = DateTimeZone.getDefault();
        List<String> times = new ArrayList<>();
        List<Entry> values = new ArrayList<>(entrySize);
        for (int i = 0; i < entrySize; i++) {
            MotionEntry entry = entries.get(i);
            // Variances are scaled by 1000 before plotting, so 0.0042 plots as 4.2 and shows on
            // the one-decimal labels as 4.2 rather than 0.0.
            float variance = entry.getVariance() * 1000;
            DateTime start = entry.getStartTime();
            DateTime local = start.withZone(zone);
            // The label and the entry share index i, so LineData pairs each value with the HH:mm
            // local start time at the same position.
            times.add(i, local.toString(ISODateTimeFormat.hourMinute()));
            values.add(new Entry(variance, i));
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
        float average = dataSet.getYValueSum() / entrySize;
        // The axis top is the mean plus 5, rounded: a mean of 17.6 gives 22.6 and a top of 23.
        float maxYValue  = Math.round(average + 5);
        // Set Y max value
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setAxisMaxValue(maxYValue);
        // Integer division by 10 turns a top of 23 into a label count of 2.
        leftAxis.setLabelCount(((int) maxYValue) / 10);
        LineData datas = new LineData(times, dataSet);
        // setData replaces any earlier data, so only the latest entries are drawn.
        mChart.setData(datas);
        mChart.animateY(DURATION_Y_AXIS_ANIM);
    }
}
