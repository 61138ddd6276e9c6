/*
 * A draggable round button on a sliding bar. Each touch move centres it on the finger within the
 * min and max bounds, and reaching the right bound fires the trigger listener. On release, a
 * CountDownTimer pulls it back toward minPosition while updating the bar's text fade and redrawing
 * the parent view.
 */
package com.velnenor.sleeppartner.presenter.view.slider;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;

import com.velnenor.sleeppartner.R;

public class SlideDismissButton extends SlideAnimatedItem {
	private static final int ANIMATION_LENGTH = 1000; // milli second
	private static final float ANIMATION_SPEED = 0.1f;
	private static final int ANIMATION_INTERVAL = 10; // milli second
	
	boolean isAnimating = false;
	
	private AnimationTimer animationTimer;
	private SlidingBar mSlidingBar;
	private SlidingBar.OnTriggerListener mOnTriggerListener;
	
	public SlideDismissButton(Context context, SlidingBar slidingBar) {
		super();
		cropScale = context.getResources().getDimension(R.dimen.alarm_alert_slidingbar_dismissbutton_scale);
		mSlidingBar = slidingBar;
		animationSpeed = ANIMATION_SPEED;
		animationInterval = ANIMATION_INTERVAL;
		animationLength = ANIMATION_LENGTH;
	}
	
	public void move(int touchX) {
		setRelevantPosition(touchX);
	}
	
	private void setRelevantPosition(int wantedPosition) {
		 position = clampNewPosition(wantedPosition);
	}
	
	private int clampNewPosition(int wantedPosition) {
		// Centres the button on the touch: width 100, max 500 and touch 480 give 430, whose right
		// edge 530 passes 500, so the listener fires and the position clamps to 400. The listener
		// fires again on every move that reaches the bound.
		float where = wantedPosition - (width*0.5f);
		if(where < minPosition) {
			where = minPosition;
		} else if (where + width > maxPosition) {
			if (mOnTriggerListener != null) {
				mOnTriggerListener.onTrigger();
			}
			where = maxPosition - width;
		}
		return (int) (where);
	}
	
	public boolean isPressed(int pointX, int pointY) {
		// The hit test is a circle of radius width/2 around the button's centre, with the vertical
		// centre at height/2.
		float centerX = position+(width*0.5f);
		double relativeX = Math.pow(centerX-pointX, 2);
		double relativeY = Math.pow((height*0.5f)-pointY, 2);
		return ((relativeX+relativeY)<Math.pow(width*0.5f, 2));
	}
	
	public void animateBackToOrigin(View parentView) {
		if(!isAnimating) {
			// Unless a return is already running, a fresh 1000 ms timer starts that ticks every
			// 10 ms.
			animationTimer = new AnimationTimer(animationLength, animationInterval, parentView);
			animationTimer.start();
			isAnimating = true;
		}
	}
	
	public void stopAnimation() {
		// Clearing the flag lets the next animateBackToOrigin start a new timer.
		if(animationTimer!=null) animationTimer.cancel();
		isAnimating = false;
	}
	
	protected class AnimationTimer extends CountDownTimer {
		
		private View parentView;
		
		public AnimationTimer(int countLength, int interval, View parentView) {
			super(countLength, interval);
			this.parentView = parentView;
		}

		@Override
		public void onTick(long millisUntilFinished) {
            //You will ALWAYS be off by a certain interval because of the tick occurrence is never always zero
	        final float percent = (float)(animationLength - millisUntilFinished) / animationLength; //recalculate the position based on percentage of time progressed
	        position = calculateTickPosition(position, percent);
	        mSlidingBar.calcAndSetTextTransparent(position);
	        parentView.invalidate();
		}
		
		private int calculateTickPosition(int pos, float percent) {
	        // animationLength*percent is the elapsed milliseconds, so each tick moves the button
	        // back by elapsed*0.1 px, which is 50 px at 500 ms. The steps grow over time, so the
	        // return speeds up, and it stops at minPosition.
	        int futureValue = pos - (int) (animationLength*percent*animationSpeed);
	        if(futureValue<=minPosition) futureValue = minPosition;

	        return (futureValue);
	    }

		@Override
		public void onFinish() {
			isAnimating = false;
		}
	}
	
	public void setOnTriggerListener(SlidingBar.OnTriggerListener listener) {
		this.mOnTriggerListener = listener;
	}

}
