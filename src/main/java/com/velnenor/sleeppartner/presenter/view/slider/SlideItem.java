/*
 * Holds one bitmap's position, size and offsets and draws it stretched into a computed rectangle.
 * setMeasure must supply width and height before draw or the offset calculation can give useful
 * results.
 */
package com.velnenor.sleeppartner.presenter.view.slider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A bitmap item that is drawn at a horizontal position of a slider.
 */
public class SlideItem {

	protected float cropScale = 1f;
	protected int offsetX = 0; 
	protected int offsetYMin = 0;
	protected int offsetYMax = 0;
	protected Rect rect = new Rect();
	protected int width,height; //must be set external
	protected int position;
	protected Bitmap bitmap;
	protected boolean visible;

	public void initialize(Bitmap bmp, int position, boolean visible) {
		this.bitmap = bmp;
		this.position = position;
		this.visible = visible;
	}
	
	public void initialize(Bitmap bmp, int position, boolean visible, int offsetX, int offsetY) {
		this.bitmap = bmp;
		this.position = position;
		this.visible = visible;
		this.offsetX = offsetX;
		// Only the bottom offset is set here; offsetYMin keeps its previous value.
		this.offsetYMax = offsetY;
	}
	
	public void draw(Canvas canvas, Paint paint, boolean scale) {
		if(visible) {
			if(scale) {
				// Scaled mode keeps the right edge at width-offsetX whatever the position, while
				// unscaled mode sizes the rectangle by cropScale starting from the current
				// position.
				rect.set(position + offsetX, offsetYMin, width-offsetX, height-offsetYMax);
			} else {
	        	rect.set(position + offsetX, offsetYMin, position + (int)(width*cropScale) + offsetX, (int)(height*cropScale) + offsetYMax);
			}
	        canvas.drawBitmap(this.bitmap, null, rect, paint);
		}
	}
	
	public void setMeasure(int width, int height,boolean recalcOffset) {
		this.width = width;
		this.height = height;
		if(recalcOffset) calcOffsetBasedOnMeasure();
	}
	
	private void calcOffsetBasedOnMeasure() {
		// The offsets grow with the part that cropScale trims: horizontally about 1.3 times it,
		// vertically half of it on each side, so cropScale 0.5 with height 40 gives 10.
		offsetX = (int) ((1f - getCropScale())*width*1.3f);
        offsetYMin = (int) ((1f - getCropScale())*height*0.5f);
        offsetYMax = offsetYMin;
	}
	
	public void setOffset(int x, int yMin, int yMax) {
		this.offsetX = x;
        this.offsetYMin = yMin;
        this.offsetYMax = yMax;
	}
	
	public int getPosition() {
		return this.position;		
	}
	
	public void setPosition(int value) {
		position = value;		
	}

	protected float getCropScale() {
		return cropScale;
	}

	public void setCropScale(float cropScale) {
		this.cropScale = cropScale;
	}	
}
