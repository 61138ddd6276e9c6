/*
 * Base class for full-screen overlay filters. It maps the minutes to a target time into an
 * intensity ratio and hands that ratio to a subclass, or hides the view outside a 180-minute
 * window.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime;

import android.content.Context;
import android.view.View;

import com.velnenor.sleeprec.util.DebugLog;

public abstract class Filter {

    /**
     * Ratio bounds; MAX is also the fallback once the target time has passed.
     */
    public static float MAX = 1f;
    public static float MIN = 0f;

    private View mFilterView;
    private Context mContext;

    public Filter(View filterview, Context context) {
        mFilterView = filterview;
        mContext = context;
    }

    protected View getFilterView() {
        return mFilterView;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Shows the filter while diffMin is within 180 minutes either side, otherwise hides it.
     */
    public void updateOverlayFilter(long diffMin) {
        if (diffMin > 180 || diffMin < -180) {
            DebugLog.d("no need to draw filter/count down");
            disable();
        } else {
            //  -180 <= diffMin <= 180
            float ratio = MAX - diffMin / 180f; //180 -> 0(+), 0 -> 1(MAX), -180 -> 2(over)

            // Past the target the ratio exceeds 1 and is held at MAX, keeping full strength. For
            // example, 90 gives 0.5, and -60 gives 1.33, which becomes 1.
            if (ratio < MIN || ratio > MAX) {
                ratio = MAX;
            }

            updateOverlayFilter(diffMin, ratio);
        }
    }

    public void disable() {
        mFilterView.setVisibility(View.INVISIBLE);
    }

    /**
     * Called with ratio in [MIN, MAX]; subclasses set the colour and make the view visible.
     */
    abstract void updateOverlayFilter(long diffMin, float ratio);
}
