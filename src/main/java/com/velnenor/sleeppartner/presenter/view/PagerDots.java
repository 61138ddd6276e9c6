/*
 * Shows a centred row of page-indicator dots made from radio buttons the user cannot press, so the
 * RadioGroup keeps at most one dot checked. setCount rebuilds the row with a spacer view between
 * neighbouring dots and checks the first dot. setCurrentPosition then moves the check, and finds a
 * dot's child index from that alternating layout.
 */
package com.velnenor.sleeppartner.presenter.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velnenor.sleeppartner.R;

public class PagerDots extends RadioGroup {
    public PagerDots(Context context) {
        super(context, null);
    }

    public PagerDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    private int mCount;

    /**
     * For count 3 the children become dot, spacer, dot, spacer, dot. A count of zero leaves the
     * group empty, and the closing setCurrentPosition(0) then throws IndexOutOfBoundsException.
     */
    public void setCount(int count) {
        mCount = count;
        removeAllViews();
        boolean isFirst = true;
        for (int i = 0; i < count; ++i) {
            if (isFirst) {
                isFirst = false;
            } else {
                View view = generateMarginView();
                addView(view);
            }
            RadioButton rb = generateButton();
            addView(rb);
        }
        setCurrentPosition(0);
    }

    public void setCurrentPosition(int position) {
        if (position < 0 || position >= mCount) throw new IndexOutOfBoundsException();
        // Buttons and margin views alternate, so each button sits at an even index
        ((RadioButton) getChildAt(position*2)).setChecked(true);
    }

    private RadioButton generateButton() {
        final RadioButton rb = new RadioButton(getContext());
        // The transparent button drawable hides the radio circle, so only the dot background
        // shows.
        rb.setButtonDrawable(new ColorDrawable(0x00000000));
        rb.setFocusable(false);
        rb.setClickable(false);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 12 dp in pixels, e.g. 24 px at density 2.0. The spacer uses the same size, so each gap
        // is as wide as a dot.
        final int size = (int) (12f * metrics.density);
        rb.setBackgroundResource(R.drawable.dot);
        rb.setHeight(size);
        rb.setWidth(size);
        return rb;
    }
    private View generateMarginView() {
        final View v = new View(getContext());
        v.setFocusable(false);
        v.setClickable(false);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int size = (int) (12f * metrics.density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        v.setLayoutParams(params);
        return v;
    }
}
