/*
 * Stand-in for the chart library's ValueFormatter.
 */
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

    String getFormattedValue(float value);
}
