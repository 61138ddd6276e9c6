/*
 * Reads chart and accent colors from app resources, and slides views off or onto the bottom of the
 * screen with a 300 ms translation.
 */
package com.velnenor.sleeprec.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;

import com.velnenor.sleeprec.R;

public class UiUtils {
    private static final int DURATION_VISIBILITY_ANIM = 300;

    public static int getAccentColor(Context context) {
        // Each color getter reads a color resource through the given context.
        Resources res = context.getResources();
        return res.getColor(R.color.accent);
    }

    public static int getChartBackgroundColor(Context context) {
        Resources res = context.getResources();
        return res.getColor(R.color.chart_background_color);
    }

    public static int getChartLabelTextColor(Context context) {
        Resources res = context.getResources();
        return res.getColor(R.color.chart_label_text_color);
    }

    public static int getChartValueTextColor(Context context) {
        Resources res = context.getResources();
        return res.getColor(R.color.chart_value_text_color);
    }

    public static int getChartGridColor(Context context) {
        Resources res = context.getResources();
        return res.getColor(R.color.chart_grid_color);
    }

    public static void slideToBottom(Activity activity, View view) {
        WindowManager manager = activity.getWindowManager();
        Display display = manager.getDefaultDisplay();
        Rect screen = new Rect();
        // getRectSize fills in the display's width and height in pixels.
        display.getRectSize(screen);
        // Moves the view down by the display height minus its top: on a 1920 px display, a view
        // whose top is 600 travels 1320 px.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, screen.height() - view.getTop());
        anim.setDuration(DURATION_VISIBILITY_ANIM);
        // Fill-after holds the end position once the animation finishes.
        anim.setFillAfter(true);
        view.setAnimation(anim);
        view.setVisibility(View.GONE);
    }

    public static void slideFromBottom(Activity activity, View view) {
        WindowManager manager = activity.getWindowManager();
        Display display = manager.getDefaultDisplay();
        Rect screen = new Rect();
        display.getRectSize(screen);
        // The reverse slide starts at the same offset and ends at 0, the view's laid-out position.
        TranslateAnimation anim = new TranslateAnimation(0, 0, screen.height() - view.getTop(), 0);
        anim.setDuration(DURATION_VISIBILITY_ANIM);
        anim.setFillAfter(true);
        view.setAnimation(anim);
        view.setVisibility(View.VISIBLE);
    }
}
