/*
 * Draws the localized, uppercased slide-to-dismiss label centred in the bar. Its fade is set
 * through the paint alpha, and its font size shrinks to fit left of the arrow. calcPosition must
 * run before draw, or the text sits at the origin.
 */
package com.velnenor.sleeppartner.presenter.view.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.velnenor.sleeppartner.R;

public class SlideText {
    private static final int OFFSET_Y = 15;
    private Paint mPaint;
    private String mText;
    private float mTextSize;
    private int mColor;
    private int mWidth,mHeight;
    private int mPosX,mPosY;
    
    public SlideText(Context context) {    	
    	init(context);
        initPaint();
    }
    
    private void init(Context context) {
    	mTextSize = context.getResources().getDimension(R.dimen.alarm_alert_slidingbar_text_size);    	
    	mText = context.getResources().getString(R.string.alarm_strings_popup_slide_to_dismiss_txt).toUpperCase();
        mColor = context.getResources().getColor(R.color.alart_text_black);
    }
    
    private void initPaint() {
    	mPaint = new Paint();
    	mPaint.setTextSize(mTextSize);
    	mPaint.setColor(mColor);
        Typeface typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
        mPaint.setTypeface(typeface);
        // Centre alignment makes mPosX the horizontal middle of the text.
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);              
    }
    
    /**
     * Draw method of Slide Text
     *
     * @param canvas
     */
    public void draw(Canvas canvas) {
    	// The baseline sits 15 px below the vertical midpoint.
    	canvas.drawText(mText, 0, mText.length(), mPosX, mPosY + OFFSET_Y, mPaint);
    }
    
    /**
     * Parameters come as height, then width.
     */
    public void calcPosition(int height,int width) {
        this.mWidth = width;
        this.mHeight = height;
        mPosX = (int) ( (double) mWidth*0.5);
    	mPosY = (int) ( (double) mHeight*0.5);
    }
    
    public void setTransparentValue(int value) {
    	mPaint.setAlpha(value);
    }
    
	/**
	 * Calculate and Set Snooze Text
	 *
	 * @param context
	 * @param rightArrowPosX
	 */
	public void calcAndSetSnoozeText(Context context, int rightArrowPosX) {
		// Width available left of the arrow after the side margin; a negative value leaves the
		// size unchanged.
		int textMaxWidth = rightArrowPosX - (int) context.getResources().getDimension(R.dimen.alarm_alert_slidingbar_text_margin_sides);
		if (0 <= textMaxWidth) {
			Paint paint = new Paint();
			paint.setTextSize(mTextSize);
			Rect bounds = new Rect();
			paint.getTextBounds(mText, 0, mText.length(), bounds);
			int textWidth = bounds.width();
			if (textWidth > textMaxWidth) {
				// Measurement uses a fresh Paint at the base size, so the new size is proportional
				// to the original: max width 200, text width 250 and size 40 give 32. When the
				// text fits, the current size is left as it is.
				float newCalcTextSize = ((float) textMaxWidth / textWidth) * mTextSize;
				mPaint.setTextSize(newCalcTextSize);
			}
		}
	}
}
