/*
 * Stand-in for the chart library's LineChart: draws the data set's entries as a line (filled
 * below when asked), scaled to the left axis maximum, or the no-data text when it has none.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends Chart {

    private final YAxis mAxisLeft = new YAxis();

    private final YAxis mAxisRight = new YAxis();

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mGridBackgroundColor = Color.LTGRAY;

    /**
     * The zoom flags are stored but never read. This stub handles no touches, unlike the library's
     * chart, which zooms on pinch and double tap.
     */
    private boolean mPinchZoom;

    private boolean mDoubleTapToZoom = true;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoom = enabled;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Draws only the line, and its fill when enabled, on a plain background. It draws no axes,
     * grid lines, labels, circles or values, which the library's LineChart draws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawColor(mGridBackgroundColor);
        if (isEmpty()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mAxisLeft.getTextColor());
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
            canvas.drawText(mNoDataText, width / 2f, height / 2f, mPaint);
            return;
        }
        LineDataSet set = mData.getDataSet();
        List<Entry> entries = set.getEntries();
        float max = mAxisLeft.getAxisMaxValue();
        if (!(max > 0)) {
            for (Entry entry : entries) {
                max = Math.max(max, entry.getVal());
            }
        }
        if (!(max > 0)) {
            max = 1;
        }
        int count = Math.max(mData.getXValCount(), entries.size());
        float step = count > 1 ? width / (float) (count - 1) : 0;
        Path line = new Path();
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            float x = entry.getXIndex() * step;
            float y = height - Math.min(entry.getVal() / max, 1f) * height;
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(entries.get(entries.size() - 1).getXIndex() * step, height);
            fill.lineTo(entries.get(0).getXIndex() * step, height);
            fill.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getFillColor());
            mPaint.setAlpha(85);
            canvas.drawPath(fill, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mPaint.setColor(set.getColor());
        canvas.drawPath(line, mPaint);
    }
}
