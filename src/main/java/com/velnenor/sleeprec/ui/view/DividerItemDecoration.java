package com.velnenor.sleeprec.ui.view;

import android.content.Context;

/**
 * The list divider, drawn by the support library's decoration.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
