/*
 * Custom view that draws a nine-patch background, a text label and a draggable dismiss button, and
 * lets the user slide that button along the bar. The constructor reads pixel offsets from
 * dimension resources into static fields, then builds the label and button and loads their images.
 * onMeasure uses those offsets and the measured size to place the background, size the button to
 * the bar height and set its travel limits. onTouchEvent moves the button under the finger, fades
 * the label as the button advances and, on release, hands the view to the button to animate back;
 * a trigger listener is passed straight on to the button.
 */
package com.velnenor.sleeppartner.presenter.view.slider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.sleeppartner.R;

public class SlidingBar extends View {

    /**
     * This listener is used to let the dismiss/snooze-buttons respond to state changes.
     */
    public interface OnTriggerListener {
        int LEFT_HANDLE = 1;


        void onTrigger();
    }

    private static final int BACKGROUND_RESOURCE = R.drawable.active_alarm_slider_bg;

    private static final int BACKGROUND_SLIDING_RESOURCE = R.drawable.active_alarm_slider_bg_blur_animation;

    private static final int DISMISS_BUTTON_RESOURCE = R.drawable.ic_action_birds;

    private static final boolean ENABLE_SLIDING_BACKGROUND = false;


    /**
     * These offsets are static, so every instance shares them and each constructor overwrites them
     * from its own context's resources.
     */
    private static int BACKGROUND_SLIDING_OFFSET_X;

    private static int BACKGROUND_SLIDING_OFFSET_X_MIN;

    private static int BACKGROUND_SLIDING_OFFSET_MIN_Y;

    private static int BACKGROUND_SLIDING_OFFSET_MAX_Y;


    private static float BACKGROUND_OFFSETX;

    private static int BACKGROUND_OFFSET_MIN_Y;

    private static int BACKGROUND_OFFSET_MAX_Y;


    private static int DISMISSBUTTON_X_MAX_OFFSET;

    private static int DISMISSBUTTON_X_MIN_OFFSET;

    private static int DISMISSBUTTON_Y_MAX_OFFSET;

    private static int DISMISSBUTTON_Y_MIN_OFFSET;

    /**
     * Shared by all instances; each constructor replaces it with a fresh Paint in initPaints.
     */
    private static Paint bitmapPaint;


    private Context mContext;

    private int mSlidingWidth;

    private int mSlidingHeigth;


    private NinePatchDrawable mBackground;

    private SlideItem mBackgroundSliding;

    private SlideDismissButton mDismissButton;

    private SlideText mDismissText;


    /**
     * The default constructor.
     *
     * @param context The app-context
     */

    public SlidingBar(Context context, AttributeSet attr) {
        super(context, attr);
        // InitDimens must run before initBitmaps, which passes DISMISSBUTTON_X_MIN_OFFSET to the
        // button, and the button must exist before initBitmaps calls initialize on it.
        InitDimens(context);
        mDismissText = new SlideText(context);
        mDismissButton = new SlideDismissButton(context, this);
        initPaints();
        initBitmaps(getResources());
    }

    private void InitDimens(Context context) {
        mContext = context;
        // getDimension returns the resource in pixels as a float, and the cast truncates, so
        // 12.7px becomes 12.
        BACKGROUND_SLIDING_OFFSET_X = (int)
                context.getResources().getDimension(R.dimen.alarm_alert_slidingbar_bg_anim_offset_x);
        BACKGROUND_SLIDING_OFFSET_X_MIN = (int)
                context.getResources().getDimension(R.dimen.alarm_alert_slidingbar_bg_anim_offset_x_min);
        BACKGROUND_SLIDING_OFFSET_MIN_Y = (int)
                context.getResources().getDimension(R.dimen.alarm_alert_slidingbar_bg_anim_offset_y_min);
        BACKGROUND_SLIDING_OFFSET_MAX_Y = (int)
                context.getResources().getDimension(R.dimen.alarm_alert_slidingbar_bg_anim_offset_y_max);

        // The field is a float, but the value is cast to int first, so the fractional pixel is
        // already dropped here.
        BACKGROUND_OFFSETX = (int)
                context.getResources().getDimension(R.dimen.alarm_alert_slidingbar_bg_offset_x);
        BACKGROUND_OFFSET_MIN_Y = (int)
                context.getResources().getDimension(R.dimen.alarm_alert_slidingbar_bg_offset_y_min);
        BACKGROUND_OFFSET_MAX_Y = (int)
                context.getResources().getDimension(R.dimen.alarm_alert_slidingbar_bg_offset_y_max);

        DISMISSBUTTON_X_MAX_OFFSET = (int)
                context.getResources().getDimension(R.dimen.alarm_alert_slidingbar_dismissbutton_x_max_offset);
        DISMISSBUTTON_X_MIN_OFFSET = (int)
                context.getResources().getDimension(R.dimen.alarm_alert_slidingbar_dismissbutton_x_min_offset);
        DISMISSBUTTON_Y_MAX_OFFSET = (int)
                context.getResources().getDimension(R.dimen.alarm_alert_slidingbar_dismissbutton_y_max_offset);
        DISMISSBUTTON_Y_MIN_OFFSET = (int)
                context.getResources().getDimension(R.dimen.alarm_alert_slidingbar_dismissbutton_y_min_offset);
    }

    /**
     * Just allocate Paint objects once, and reuse them everywhere.
     */
    private void initPaints() {
        bitmapPaint = new Paint();
        bitmapPaint.setColor(0xffffffff);
        bitmapPaint.setAntiAlias(true);
        // Bitmap filtering smooths bitmaps drawn scaled or transformed with this paint.
        bitmapPaint.setFilterBitmap(true);
    }

    /**
     * Initializes the bitmaps for the handles.
     *
     * @param r the resources, used to get the icons.
     */
    private void initBitmaps(Resources r) {
        // The cast requires the background resource to be a nine-patch; any other drawable type
        // throws ClassCastException here.
        mBackground = (NinePatchDrawable) r.getDrawable(BACKGROUND_RESOURCE);

        // The button starts with its bitmap and the same left offset that onMeasure later uses as
        // its minimum position.
        mDismissButton.initialize(BitmapFactory.decodeResource(r, DISMISS_BUTTON_RESOURCE),
                DISMISSBUTTON_X_MIN_OFFSET, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing order sets stacking: the background goes first, then the label, then the button
        // painted over both.
        mBackground.draw(canvas);
        mDismissText.draw(canvas);
        mDismissButton.draw(canvas, bitmapPaint, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mSlidingWidth = this.getMeasuredWidth();
        mSlidingHeigth = this.getMeasuredHeight();

        // The button is made square, with both sides equal to the bar's measured height.
        mDismissButton.setMeasure(mSlidingHeigth, mSlidingHeigth, true);
        // Travel runs from the left offset to the width minus the right offset; with width 600 and
        // both offsets 20, positions range from 20 to 580.
        mDismissButton.setMinMaxPosition(DISMISSBUTTON_X_MIN_OFFSET,
                mSlidingWidth - DISMISSBUTTON_X_MAX_OFFSET);
        mDismissButton.setOffset(
                DISMISSBUTTON_X_MIN_OFFSET,
                DISMISSBUTTON_Y_MIN_OFFSET,
                DISMISSBUTTON_Y_MAX_OFFSET
        );

        setBackroundSlidingMeasure();

        // The background is inset by BACKGROUND_OFFSETX on both sides, by BACKGROUND_OFFSET_MIN_Y
        // from the top and by BACKGROUND_OFFSET_MAX_Y from the bottom; with width 600, height 100
        // and insets 10, 5 and 5 the bounds are (10, 5, 590, 95).
        mBackground.setBounds(
                (int) BACKGROUND_OFFSETX,
                BACKGROUND_OFFSET_MIN_Y,
                (mSlidingWidth - (int) BACKGROUND_OFFSETX),
                mSlidingHeigth - BACKGROUND_OFFSET_MAX_Y);
        // The label's position and its text are both recomputed from the new size on every measure
        // pass.
        mDismissText.calcPosition(mSlidingHeigth, mSlidingWidth);
        mDismissText.calcAndSetSnoozeText(mContext, mSlidingWidth);
    }

    private void setBackroundSlidingMeasure() {
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        int x = (int) event.getX();
        int y = (int) event.getY();
        // The button and label change only while the touch point is on the button; touches
        // elsewhere just redraw.
        boolean dismissButtonPressed = mDismissButton.isPressed(x, y);

        if (dismissButtonPressed) {
            mDismissButton.move(x);
            mDismissButton.stopAnimation();
            // The label's alpha follows the button's new position.
            calcAndSetTextTransparent(mDismissButton.getPosition());
            handled = true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // On release the button is handed this view so it can animate back to its start.
                mDismissButton.animateBackToOrigin(this);
                invalidate();
                break;
        }
        // Returning false on ACTION_DOWN outside the button tells Android this view does not take
        // the gesture, so the later moves and the release of that gesture are not delivered here.
        return handled;
    }

    protected void calcAndSetTextTransparent(int buttonPosX) {
        int lengthLeft;
        int length;
        int returnValue = 255;
        // length is half the bar width minus the button width, and alpha falls linearly from 255
        // at position 0 to 0 at length. With width 600 and button width 100, length is 200:
        // position 50 gives alpha 191, and any position above 200 gives 0.
        length = (int) (mSlidingWidth * 0.5f) - mDismissButton.width;
        lengthLeft = length - buttonPosX;
        float prozent;
        if (buttonPosX > length) {
            returnValue = 0;
        } else {
            // length - lengthLeft reduces to buttonPosX, so prozent is the button position as a
            // fraction of length.
            prozent = (float) (length - lengthLeft) / length;
            returnValue = (int) (returnValue * (1 - prozent));
        }
        mDismissText.setTransparentValue(returnValue);
    }

    public void setOnTriggerListenerButton(OnTriggerListener listener) {
        // The view keeps no listener of its own; the button holds it.
        mDismissButton.setOnTriggerListener(listener);
    }


}
