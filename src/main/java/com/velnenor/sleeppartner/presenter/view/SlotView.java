/*
 * Draws a horizontal bar of equal slots fed by a SlotAdapter. Each onDraw paints, in order, a
 * border band, a background band, vertical subscale and scale lines, one filled rectangle per
 * typed slot, and dashed target lines. Slot rectangles are grouped by slot type into SlotPaint
 * paths cached in mSlotPaints. The cache is dropped when the adapter is replaced, when the adapter
 * notifies a change and when the view detaches, and it is rebuilt on the next draw. The view
 * registers a DataSetObserver on the adapter only while it is attached.
 */
package com.velnenor.sleeppartner.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.velnenor.sleeppartner.LogUtils;
import com.velnenor.sleeppartner.R;

public class SlotView extends View {

    /**
     * Both defaults equal NO_SCALE_SPAN, so without the XML attribute that set of lines is not
     * drawn.
     */
    private static final int DEFAULT_SUBSCALE_SPAN = -1;
    private static final int DEFAULT_SCALE_SPAN = -1;

    private static final int NO_SCALE_SPAN = -1;
    
    private static final int NO_SCALE_OVERLAP = -1;
    
    private SlotAdapter mAdapter;
    
    private Paint mScalePaint = new Paint();
    private Paint mSubscalePaint = new Paint();
    private Paint mTargetLinePaint = new Paint();
    private Paint mBorderPaint = new Paint();
    private Paint mBackgroundPaint = new Paint();
    
    private int mSubscaleSpan;
    private int mScaleSpan;
    private int mSubscaleColor;
    private int mScaleColor;
    private int mBorderColor;
    private int mBackgroundColor;
    /**
     * The share of the height taken by the border above and below the slots. With 0.15 and a
     * height of 100 px, slots span y 15 to 85.
     */
    private float mSlot_height_padding;        
    
    /**
     * Cache keyed by slot type. Null means the paths are rebuilt on the next draw.
     */
    SparseArray<SlotPaint> mSlotPaints;
    
    private AdapterDataSetObserver mDataSetObserver;

    public SlotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LogUtils.d("");
        
        Resources res = context.getResources();
        TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.SlotView);
        
        try {
        
            mScaleSpan = attributesArray.getInteger(R.styleable.SlotView_scaleSpan, DEFAULT_SCALE_SPAN);

            mSubscaleSpan = attributesArray.getInteger(R.styleable.SlotView_subscaleSpan, 
                    DEFAULT_SUBSCALE_SPAN);
            
            mScaleColor = attributesArray.getColor(R.styleable.SlotView_scaleColor, res
                    .getColor(R.color.slot_scale_color));

            mSubscaleColor = attributesArray.getColor(R.styleable.SlotView_subscaleColor, res
                    .getColor(R.color.slot_scale_color));

            mBorderColor = attributesArray.getColor(R.styleable.SlotView_borderColor, res
                    .getColor(R.color.slot_border_color));

            mBackgroundColor = attributesArray.getColor(R.styleable.SlotView_backgroundColor, res
                    .getColor(R.color.slot_background_color));

            mSlot_height_padding = 0.15f;

            initializePaints();
            setLayerType(View.LAYER_TYPE_HARDWARE, null);

        } finally {
            // Recycling in finally releases the TypedArray even when reading an attribute throws.
            if (null != attributesArray) {
                attributesArray.recycle();
            }
        }
    }
    
    public SlotView(Context context) {
        this(context, null);
    }
    
    public SlotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initializePaints() {
        
        mScalePaint.setAntiAlias(true);
        mScalePaint.setColor(mScaleColor);
        mScalePaint.setStrokeWidth(2f);
        mScalePaint.setStyle(Paint.Style.STROKE);
        
        mSubscalePaint.setAntiAlias(true);
        mSubscalePaint.setColor(mSubscaleColor);
        mSubscalePaint.setStrokeWidth(2f);
        mSubscalePaint.setStyle(Paint.Style.STROKE);
        
        mTargetLinePaint.setAntiAlias(true);
        // Target lines use fixed opaque black 5 px dashes, 5 on and 5 off, whatever the XML
        // colours are.
        mTargetLinePaint.setColor(0xff000000);
        mTargetLinePaint.setStrokeWidth(5f);
        mTargetLinePaint.setStyle(Paint.Style.STROKE);
        mTargetLinePaint.setPathEffect(new DashPathEffect(new float[] {5f, 5f }, 0));
        
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(2f);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        
        mBackgroundPaint.setColor(mBackgroundColor);
    }

    /**
     * The data set observer moves from the old adapter to the new one when the view is attached,
     * else onAttachedToWindow registers it. Paths cached from the old adapter are dropped.
     */
    public void setAdapter(SlotAdapter adapter) {
        if (mAdapter != null && mDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            mDataSetObserver = null;
        }
        mAdapter = adapter;
        resetPaints();
        if (mAdapter != null && isAttachedToWindow()) {
            mDataSetObserver = new AdapterDataSetObserver();
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        requestLayout();
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.d("");

        // Registers only if setAdapter has not done so already, so the same view is not added as
        // an observer twice.
        if (mAdapter != null && mDataSetObserver == null) {
            mDataSetObserver = new AdapterDataSetObserver();
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtils.d("");
        
        if (mAdapter != null && mDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            mDataSetObserver = null;
        }
        
        // Paths are dropped so they are rebuilt from the adapter, at the current size, when the
        // view is next drawn.
        resetPaints();
    }

    private void resetPaints() {
        if (mSlotPaints != null) {
            mSlotPaints.clear();
            mSlotPaints = null;
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        LogUtils.d("");
        
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // The border stroke is centred on the view's edge, so half of it falls outside. A width of
        // 2 × 0.15 × height leaves 0.15 × height visible at top and bottom. That is exactly the
        // band the background rectangle leaves uncovered: at height 100 the stroke is 30 and 15 px
        // of it shows.
        mBorderPaint.setStrokeWidth(2f * height * mSlot_height_padding);
        canvas.drawRect(0, 0, width, height, mBorderPaint);
        canvas.drawRect(0, mSlot_height_padding * height, width, (1 - mSlot_height_padding) * height, mBackgroundPaint);
        
        // The call order sets the layering: grid lines lie under the slots, and target lines lie
        // over them.
        if (mAdapter != null) {
            drawSubscaleLines(canvas);
            drawScaleLines(canvas);
            drawSlots(canvas);
            drawTargetLines(canvas);
        }
    }

    private void drawSlots(Canvas canvas) {
         
        // While the adapter reports no valid slots, nothing is drawn and no cache is built.
        // getSlotCount still sets the grid spacing.
        int count = mAdapter.getValidSlotCount();
        if(count == 0)
 			return;

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        
        // Paths are built from the size at this draw and reused until resetPaints clears them.
        // With width 480 and 24 slots each slot is 20 px wide, so slot 5 spans x 100 to 120.
        if (mSlotPaints == null) {
           final int typeCount = mAdapter.getSlotTypeCount();
           final int max = mAdapter.getSlotCount();
           mSlotPaints = new SparseArray<>(typeCount);
           
           final float slot_width = width / (float)max; // in pixel
           for (int i = 1; i <= max; i++) { 
              int index = i - 1;
              final float sx = slot_width * index; // 0.. slot_width * max 
              final float ex = slot_width * (index + 1);
              final float dt = (float) height; // in pixel 
              final int slotType = mAdapter.getSlotType(index);
              // NO_SLOT_TYPE slots get no rectangle, so the background shows through.
              if (slotType == SlotAdapter.NO_SLOT_TYPE) continue;
              SlotPaint slots = mSlotPaints.get(slotType);
              // The adapter is asked for a Paint once per slot type each time the cache is built.
              // Later slots of the same type add rectangles to that path.
              if (slots == null) {
                 final Paint paint = mAdapter.createSlotPaint(slotType);
                 slots = new SlotPaint(slotType, paint);
                 mSlotPaints.put(slotType, slots);
              }
              final float sy = height * mSlot_height_padding;
              final float ey = height * (1 - mSlot_height_padding);
              slots.add(sx, sy, ex, ey);
           }
        } 
        // One drawPath per slot type, taken in ascending type order.
        final int size = mSlotPaints.size();
        if (size > 0) {
           for (int i = 0; i < size; i++) {
             final SlotPaint paint = mSlotPaints.valueAt(i);
             paint.draw(canvas);
          }
       }
    }
    
    private void drawSubscaleLines(Canvas canvas) {
        if (mSubscaleSpan == NO_SCALE_SPAN) {
            return;
        }
        
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        
        int slotCount = mAdapter.getSlotCount();
        // With 24 slots, width 480 and span 2, lines are 40 px apart and subscaleCount is 12. The
        // loop runs 13 times, so positions x 0 and x 480 are both visited.
        float subscaleWidth = (width / (float)slotCount) * mSubscaleSpan;
        int subscaleCount = slotCount / mSubscaleSpan;
        
        Path scalePath = new Path();
        
        int scaleOverlay = NO_SCALE_OVERLAP;
        // The number of subscale steps in one scale step. Scale span 6 over subscale span 2 gives
        // 3, so i = 0, 3, 6 and so on are skipped.
        if (mScaleSpan != NO_SCALE_SPAN && mSubscaleSpan != NO_SCALE_SPAN) {
            scaleOverlay = mScaleSpan / mSubscaleSpan;
        }
        
        for (int i = 0; i < subscaleCount + 1; i++) {
            if (scaleOverlay != NO_SCALE_OVERLAP && (i % scaleOverlay == 0)) {
                // A scale line is drawn at this position instead
                continue;
            }
            float xPos = subscaleWidth * i;
            float start = 0;
            float stop = height;
            Path linePath = new Path();
            linePath.moveTo(xPos, start);
            linePath.lineTo(xPos, stop);
            scalePath.addPath(linePath);
        }
        
        canvas.drawPath(scalePath, mSubscalePaint);
    }

    private void drawScaleLines(Canvas canvas) {
        if (mScaleSpan == NO_SCALE_SPAN) {
            return;
        }
        
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        
        int slotCount = mAdapter.getSlotCount();
        float scaleWidth = (width / (float)slotCount) * mScaleSpan;
        int scaleCount = slotCount / mScaleSpan;
        
        Path scalePath = new Path();
        
        // Starting at 1 and stopping before scaleCount leaves out both edges. With 24 slots and
        // span 6, lines fall at slots 6, 12 and 18.
        for (int i = 1; i < scaleCount; i++) {
            float xPos = scaleWidth * i;
            float start = 0;
            float stop = height;
            Path linePath = new Path();
            linePath.moveTo(xPos, start);
            linePath.lineTo(xPos, stop);
            scalePath.addPath(linePath);
        }
        
        canvas.drawPath(scalePath, mScalePaint);
    }
    
    private void drawTargetLines(Canvas canvas) {
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        float slotCount = mAdapter.getSlotCount();
        
        Path scalePath = new Path();
        
        // Each element of the returned array gives one dashed, full-height line.
        final int[] drawPosition = mAdapter.getHeavyDotLine();
        
        for (int position : drawPosition) {
            // Positions are slot boundaries in slot units: position 6 of 24 on a 480 px view lands
            // at x 120. The float slotCount keeps the division fractional.
            final float xPos = position * width / slotCount;
            final float start = 0f;
            final float stop = height;
            final Path linePath = new Path();
            linePath.moveTo(xPos, start);
            linePath.lineTo(xPos, stop);
            scalePath.addPath(linePath);
        }
        
        canvas.drawPath(scalePath, mTargetLinePaint);
    }

    /**
     * An adapter that knows how to draw the slots
     */
    public static abstract class SlotAdapter {
        
        /**
         * The observers registered here are the ones notifyDataSetChanged and
         * notifyDataSetInvalidated reach.
         */
        private final DataSetObservable mObservable = new DataSetObservable();
        
        /**
         * Type 0 marks an empty slot, which drawSlots skips.
         */
        public static final int NO_SLOT_TYPE = 0;
        
        public abstract int getSlotCount();
        
        public abstract int getValidSlotCount();
        
        public abstract int getSlotType(int slot);
        
        public abstract int getSlotTypeCount();
        
        /**
         * Slot boundary positions, in slot units, where drawTargetLines draws dashed lines.
         */
        public abstract int[] getHeavyDotLine();
        
        public abstract Paint onCreateSlotPaint(int slotType);
        
        public void registerDataSetObserver(DataSetObserver observer) {
            mObservable.registerObserver(observer);
        }
        
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mObservable.unregisterObserver(observer);
        }
        
        public final void notifyDataSetChanged() {
            mObservable.notifyChanged();
        }
        
        public final void notifyDataSetInvalidated() {
            mObservable.notifyInvalidated();
        }

        /**
         * The view's entry point for paints. Subclasses supply the Paint through
         * onCreateSlotPaint, which runs once per type on each cache rebuild.
         */
        final Paint createSlotPaint(int slotType) {
           return onCreateSlotPaint(slotType);
        }
    }
    
    private class AdapterDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // Both callbacks drop the cached paths and invalidate, so the next onDraw rebuilds
            // them from the adapter's current data.
            resetPaints();
            invalidate();
        }
        @Override
        public void onInvalidated() {
            resetPaints();
            invalidate();
        }	
    } 
	
    /**
     * Collects every rectangle of one slot type in a single Path, so the type is drawn with one
     * Paint in one call.
     */
    public static class SlotPaint {
        private int mType = SlotAdapter.NO_SLOT_TYPE;
        private Paint mPaint;
        private Path mPath;
        public SlotPaint(int type, Paint paint) {
           mType = type;
           mPaint = paint;
           mPath = new Path();
        }
        public void add(float sx, float sy, float ex, float ey) {
           mPath.addRect(sx, sy, ex, ey, Path.Direction.CW);
        }
        public int getType() {
           return mType;
        }
        public Path getPath() {
           return mPath;
        }
        public Paint getPaint() {
           return mPaint;
        }
        public void draw(Canvas canvas) {
           canvas.drawPath(mPath, mPaint);
        }
     }
     
     public SlotAdapter getAdapter() {
        return mAdapter;
     }
}
