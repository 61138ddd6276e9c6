/*
 * Shows a countdown panel of text and picture while the target time is up to 180 minutes away or
 * has already passed. It redraws on every tenth minute or when forced. draw decides visibility,
 * and _draw picks the message and one of three pictures by the minutes left. The decoded bitmap is
 * cached by resource id, so repeated draws reuse it. inflate must run before draw, since it looks
 * up the views.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.presenter.view.overlayanime.Timing.Timing;
import com.velnenor.sleeprec.util.DebugLog;

import org.joda.time.Duration;

public class Etv extends OverlayAnimatedNotification {

    private View mRootView;
    private TextView mTextView;
    private ImageView mImageView;

    private Bitmap mOverlayImage;
    /**
     * Resource id of mOverlayImage; Integer.MIN_VALUE means nothing has been decoded yet.
     */
    private int mOverlayImageId;

    public Etv(Context context) {
        super(context);
    }

    @Override
    public void init(int judge, Timing timing) {

    }

    @Override
    public void update(int judge, Timing timing) {

    }

    @Override
    public void inflate(LayoutInflater inflater, ViewGroup rootView) {
        // no overlay image decoded yet
        mOverlayImageId = Integer.MIN_VALUE;
        mRootView = inflater.inflate(R.layout.overlay_notify1, rootView);
        mTextView = (TextView) mRootView.findViewById(R.id.textView1);
        mImageView = (ImageView) mRootView.findViewById(R.id.imageView1);
    }

    @Override
    public boolean draw(boolean judgeForceCountDown, Duration diff) {
        boolean isActive;

        long diffmin = diff.getStandardMinutes();
        // Hidden only above 180 minutes; any past difference, however large, still reaches _draw.
        if (diffmin > 180) {
            mRootView.setVisibility(View.INVISIBLE);
            isActive = false;
        } else {
            isActive = _draw(judgeForceCountDown, diff);
            mRootView.setVisibility(View.VISIBLE);
        }

        return isActive;
    }

    private boolean _draw(boolean judgeForceCountDown, Duration diff) {

        boolean isActive;

        long diffmin = diff.getStandardMinutes();
        // Java's remainder keeps the sign: 40 gives 0, -20 gives 0 and -15 gives -5, so redraws
        // happen on whole tens on either side of the target.
        long period = diffmin % 10;

        DebugLog.d("period=" + period);

        if (judgeForceCountDown || period == 0) {

            String message = generateTextMessage(diff);

            mTextView.setText(message);
            mTextView.setVisibility(View.VISIBLE);

            int raw_resouce_id = R.drawable.overlay_picture1;

            // For example, 0 or less shows the third picture, 1 to 30 the second, and anything
            // above 30 the first.
            if (diffmin <= 0) {
                raw_resouce_id = R.drawable.overlay_picture3;
            } else if (diffmin <= 30) {
                raw_resouce_id = R.drawable.overlay_picture2;
            }

            mImageView.setAlpha(0.7f);
            mImageView.setImageBitmap(decodeOverlayImageIfNeeded(raw_resouce_id));
            mImageView.setVisibility(View.VISIBLE);

            viewAnimation(mRootView);

            isActive = true;
        } else {
            DebugLog.d("no need to draw count down");
            isActive = false;
        }

        return isActive;
    }

    private String generateTextMessage(Duration diff) {

        long diffmin = diff.getStandardMinutes();

        StringBuilder sb = new StringBuilder();

        // Minutes are truncated toward zero, so 59 seconds before the target counts as 0 and takes
        // the sheep-count branch.
        if (diffmin > 0) {
            sb.append("ねるまであと\n");
            if (diffmin <= 60) {
                sb.append(String.format("%1$d分", diffmin));
            } else {
                // For example, 125 minutes formats as 02 hours 05 minutes, with both fields
                // zero-padded.
                sb.append(String.format("%1$02d時間%2$02d分", diffmin / 60, diffmin % 60));
            }
            sb.append("\n");
            sb.append("か。。。");

        } else {
            sb.append("ひつじが\n");
            // The count is the absolute number of seconds, so 90 seconds past the target shows 90.
            sb.append(Math.abs(diff.getStandardSeconds()));
            sb.append("匹。。。");
        }

        return sb.toString();
    }

    private Bitmap decodeOverlayImageIfNeeded(int resId) {
        // Decodes only when the requested id differs from the cached one, so the same picture is
        // not decoded again on each tick.
        if (mOverlayImageId == Integer.MIN_VALUE || mOverlayImageId != resId) {
            DebugLog.d("try to decode bitmap : " + resId);
            mOverlayImageId = resId;
            mOverlayImage = BitmapFactory.decodeResource(getContext().getResources(), resId);
        }
        return mOverlayImage;
    }

    @Override
    public void onScreenOn() {

    }

    @Override
    public void onScreenOff() {

    }
}
