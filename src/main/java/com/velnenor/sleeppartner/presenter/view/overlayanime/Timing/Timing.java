/*
 * Answers whether a minute count is a timing point and computes a related timing point.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime.Timing;

public interface Timing {
    boolean isTiming(long diffMin, int judge);
    long getLastTiming(long diffMin, int judge);
}
