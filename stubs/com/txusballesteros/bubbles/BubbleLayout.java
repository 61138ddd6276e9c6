/*
 * Stand-in for the bubbles library's BubbleLayout: a view shown in a window of its own, which
 * tells its listener when the manager has removed it.
 */
package com.txusballesteros.bubbles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {

    public interface OnBubbleRemoveListener {
        void onBubbleRemoved(BubbleLayout bubble);
    }

    private OnBubbleRemoveListener mOnBubbleRemoveListener;

    public BubbleLayout(Context context) {
        super(context);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBubbleRemoveListener(OnBubbleRemoveListener listener) {
        mOnBubbleRemoveListener = listener;
    }

    void notifyBubbleRemoved() {
        if (mOnBubbleRemoveListener != null) {
            mOnBubbleRemoveListener.onBubbleRemoved(this);
        }
    }
}
