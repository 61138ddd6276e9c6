/*
 * Sets up a line chart once, then replaces its data with one filled line of motion values, one
 * point per entry. onInitializeChart sets colors, zoom behavior and axes, and hides the legend and
 * the right axis. onEntriesChanged turns each entry into an x label of its local start time and a
 * y value, sets the left axis top from the mean, and animates the redraw. Both methods override
 * ChartHelper hooks and use its mContext and mChart.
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

/** A helper class to initialize Sleep LineChart and changes data bound to the chart*/
public class SleepChartHelper extends ChartHelper<LineChart> {

    /**
     * Length in milliseconds of the Y animation that runs after each data replacement.
     */
    private static final int DURATION_Y_AXIS_ANIM = 500;

    public SleepChartHelper(Context context, LineChart chart) {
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
        // Left axis labels show one decimal digit. String.format uses the default locale, so the
        // separator may be a comma, e.g. 12.5 becomes "12,5".
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                return String.format("%.1f", v);
            }
        });
        // Hide right Y axis
        YAxis rightAxis = chart.getAxisRight();
        // Only the left axis is shown, which matches the LEFT dependency set on each data set.
        rightAxis.setEnabled(false);
    }

    @Override
    protected void onEntriesChanged(MotionEntries entries) {
        int entrySize = entries.size();
        DateTimeZone zone = DateTimeZone.getDefault();
        List<String> times = new ArrayList<>();
        List<Entry> values = new ArrayList<>(entrySize);
        for (int i = 0; i < entrySize; i++) {
            MotionEntry entry = entries.get(i);
            float motion = entry.getValue();
            DateTime start = entry.getStartTime();
            // Start times are moved into the device's default zone before formatting, so a 23:30
            // UTC start shows as 08:30 in a UTC+9 zone.
            DateTime local = start.withZone(zone);
            times.add(i, local.toString(ISODateTimeFormat.hourMinute()));
            // The list index is also the x index, which pairs each value with the label added at
            // the same position in times.
            values.add(new Entry(motion, i));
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
        // The axis top is the mean plus 10, rounded to a whole number: a mean of 23.4 gives 33.4,
        // which rounds to 33.
        float maxYValue  = Math.round(average + 10);
        // Set Y max value
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setAxisMaxValue(maxYValue);
        // The label count is the top divided by 10 with integer division, so a top of 33 gives a
        // label count of 3.
        leftAxis.setLabelCount(((int) maxYValue) / 10);
        LineData datas = new LineData(times, dataSet);
        // setData replaces any earlier data on the chart, so each call draws only the latest
        // entries.
        mChart.setData(datas);
        mChart.animateY(DURATION_Y_AXIS_ANIM);
    }
}
