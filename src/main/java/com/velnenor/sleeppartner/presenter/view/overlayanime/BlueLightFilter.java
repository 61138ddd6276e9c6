/*
 * Tints an overlay view in a red-to-yellow colour to cut blue light. Opacity grows as the target
 * time nears, and the green level comes from a stored filter type.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.velnenor.sleeppartner.presenter.SleepPartnerPrefs;
import com.velnenor.sleeprec.util.DebugLog;

public class BlueLightFilter extends Filter {
    private static final int TARGET_FILTER_ALPHA = 100;
    private static final int BOTTOM_FILTER_ALPHA = 40;
    private static final int GREEN_CUT_BOTTOM = 255 - 205;
    /**
     * Green runs from 50 at type 0 to 255 at type 10, in steps of 20.5. For example, type 4 gives
     * (int)82.0 + 50 = 132.
     */
    private static final float GREEN_CUT_RATIO = (255f - GREEN_CUT_BOTTOM) / 10;

    public BlueLightFilter(View filterview, Context context) {
        super(filterview, context);
    }

    @Override
    public void updateOverlayFilter(long diffMin, float ratio) {
        // The stored type picks the green level; the three-argument overload does the drawing.
        int blueLightFilterType = SleepPartnerPrefs.getBlueLightFilterType(getContext());
        updateOverlayFilter(diffMin, ratio, blueLightFilterType);
    }

    public void updateOverlayFilter(long diffMin, float ratio, int blueLightFilterType) {
        int alpha = (int) (TARGET_FILTER_ALPHA * ratio);
        // Keeps a faint tint even far from the target: ratio 0.3 gives 30, which is raised to 40.
        if (alpha < BOTTOM_FILTER_ALPHA) alpha = BOTTOM_FILTER_ALPHA;
        int green = ((int) (GREEN_CUT_RATIO * blueLightFilterType)) + GREEN_CUT_BOTTOM;
        DebugLog.d("alpha=" + alpha + " type=" + blueLightFilterType + " green=" + green);
        getFilterView().setBackgroundColor(Color.argb(alpha, 255, green, 0)); // alpha, red, green, blue
        getFilterView().setVisibility(View.VISIBLE);
    }

    public void previewOverlayFilter(int blueLightFilterType) {
        // Passes ratio MAX, giving alpha 100 with the given type's green, whatever the time.
        updateOverlayFilter(0, Filter.MAX, blueLightFilterType);
    }
}
