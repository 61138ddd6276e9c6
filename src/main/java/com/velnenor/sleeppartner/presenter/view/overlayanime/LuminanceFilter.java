/*
 * Darkens the screen with a translucent black overlay whose opacity follows the ratio from Filter.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.velnenor.sleeprec.util.DebugLog;

public class LuminanceFilter extends Filter {

    private static final int TARGET_FILTER_ALPHA = 80;
    private static final int BOTTOM_FILTER_ALPHA = 0;

    public LuminanceFilter(View filterview, Context context) {
        super(filterview, context);
    }

    @Override
    public void updateOverlayFilter(long diffMin, float ratio) {
        // Ratio 1 gives alpha 80 and 0.5 gives 40. On the Filter path the ratio stays in [0, 1],
        // so the floor of 0 is reached only at 180 minutes out.
        int alpha = (int) (TARGET_FILTER_ALPHA * ratio);
        if (alpha < BOTTOM_FILTER_ALPHA) alpha = BOTTOM_FILTER_ALPHA;

        DebugLog.d("alpha=" + alpha);

        getFilterView().setBackgroundColor(Color.argb(alpha, 0, 0, 0)); // alpha, red, green, blue
        getFilterView().setVisibility(View.VISIBLE);
    }
}
