/*
 * Slide item that adds animation parameters and position bounds for subclasses to fill; the
 * initialize overloads only forward to the base class.
 */
package com.velnenor.sleeppartner.presenter.view.slider;

import android.graphics.Bitmap;

public class SlideAnimatedItem extends SlideItem {
	protected float animationSpeed = 0f;
	protected int animationInterval = 0;
	protected int animationLength = 0;
	protected int minPosition = 0;
	protected int maxPosition = 0;

	public void initialize(Bitmap bmp, int position, boolean visible) {
		super.initialize(bmp, position, visible);
	}

	public void initialize(Bitmap bmp, int position, boolean visible,
			int offsetX, int offsetY) {
		super.initialize(bmp, position, visible, offsetX, offsetY);
	}

	/**
	 * Bounds used both when clamping drags and when animating the return.
	 */
	public void setMinMaxPosition(int min, int max) {
		minPosition = min;
		maxPosition = max;
	}
}
