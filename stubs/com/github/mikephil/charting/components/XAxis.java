/*
 * Stand-in for the chart library's XAxis: its settings only.
 */
package com.github.mikephil.charting.components;

/**
 * Unlike the library, these settings are never read, and no x axis is drawn.
 */
public class XAxis {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    private boolean mDrawGridLines = true;

    private boolean mDrawAxisLine = true;

    private int mTextColor;

    private int mSpaceBetweenLabels = 4;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setSpaceBetweenLabels(int characters) {
        mSpaceBetweenLabels = characters;
    }
}
