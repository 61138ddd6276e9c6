/*
 * Shows an hourglass image and remaining-time text that fade in and out when the remaining minutes
 * hit a multiple of the countdown period, or when forced, as long as at most 180 minutes remain.
 * At zero or below the text becomes BedTime, the emptiest image is used and three circles pulse
 * with staggered timings. Judge and timing are ignored, and the decoded bitmap is cached by
 * resource ID across draws.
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

public class SandClock extends OverlayAnimatedNotification {

    private View mRootView;
    private TextView mTextView;
    private ImageView mImageView;

    private View mCircle1;
    private View mCircle2;
    private View mCircle3;

    private Bitmap mOverlayImage;
    private int mOverlayImageId;

    public SandClock(Context context) {
        super(context);
    }

    @Override
    public void inflate(LayoutInflater inflater, ViewGroup parent) {
        // Integer.MIN_VALUE marks that no bitmap has been decoded yet, so the first draw always
        // decodes.
        mOverlayImageId = Integer.MIN_VALUE;

        mRootView = inflater.inflate(R.layout.overlay_notify_sandclock, parent);
        mTextView = (TextView) mRootView.findViewById(R.id.text);
        mImageView = (ImageView) mRootView.findViewById(R.id.image_sandclock);

        mCircle1 = mRootView.findViewById(R.id.circle1);
        mCircle2 = mRootView.findViewById(R.id.circle2);
        mCircle3 = mRootView.findViewById(R.id.circle3);
    }

    @Override
    public boolean draw(boolean forceDraw, Duration diff) {

        boolean isDraw = false;
        if (diff.getStandardMinutes() <= 180) {
            isDraw = _draw(forceDraw, diff);

            mRootView.setVisibility(View.VISIBLE);
        } else {
            isDraw = false;
            mRootView.setVisibility(View.INVISIBLE);
        }
        return isDraw;
    }

    @Override
    public void init(int judge, Timing timing) {
        // no need currently
    }

    @Override
    public void update(int judge, Timing timing) {
        // no need currently
    }

    private boolean _draw(boolean forceDraw, Duration diff) {
        long diffMin = diff.getStandardMinutes();

        long n = diffMin % COUNTDOWN_PERIOD;

        DebugLog.d("period=" + n);
        // Example: 30 minutes gives 30 % 10 = 0 and draws, while 35 gives 5 and returns false
        // unless forced; -10 also gives 0 and draws, while -3 gives -3 and does not.
        if (!forceDraw && n != 0) {
            DebugLog.d("no need to draw count down");
            return false;
        }

        // now, let's count down

        String message = generateTextMessage(diff);

        mTextView.setText(message);
        mTextView.setVisibility(View.VISIBLE);

        int res = R.drawable.sandglass_01;

        // Each 45-minute band picks its own image: 100 minutes falls in the 90 to 135 band and
        // uses sandglass_02, while 20 minutes uses sandglass_04.
        if (diffMin <= 0) {
            res = R.drawable.sandglass_05;
        } else if (diffMin > 0 && diffMin <= 45) {
            res = R.drawable.sandglass_04;
        } else if (diffMin > 45 && diffMin <= 90) {
            res = R.drawable.sandglass_03;
        } else if (diffMin > 90 && diffMin <= 135) {
            res = R.drawable.sandglass_02;
        } else if (diffMin > 135 && diffMin <= 180) {
            res = R.drawable.sandglass_01;
        }

        mImageView.setAlpha(0.7f);
        mImageView.setImageBitmap(decodeOverlayImageIfNeeded(res));
        mImageView.setVisibility(View.VISIBLE);

        if (diffMin <= 0) {
            mCircle1.setVisibility(View.VISIBLE);
            mCircle2.setVisibility(View.VISIBLE);
            mCircle3.setVisibility(View.VISIBLE);

        } else {
            mCircle1.setVisibility(View.INVISIBLE);
            mCircle2.setVisibility(View.INVISIBLE);
            mCircle3.setVisibility(View.INVISIBLE);
        }

        // The root fades in over 1 s and out over 3 s, ending at alpha 0 while its visibility
        // stays VISIBLE.
        viewAnimation(mRootView, 1000, 3000);

        if (diffMin <= 0) {
            // The circles get in and out times of 1200/1500, 1500/1100 and 1800/500 ms, so they
            // peak at different moments.
            viewAnimation(mCircle3, 1200, 1500);
            viewAnimation(mCircle2, 1500, 1100);
            viewAnimation(mCircle1, 1800, 500);
        }

        return true;
    }

    private String generateTextMessage(Duration diff) {
        long diffMin = diff.getStandardMinutes();

        StringBuilder stringBuilder = new StringBuilder();
        if (diffMin > 0) {
            if (diffMin <= 60) {
                stringBuilder.append(String.format("%1$d分", diffMin));
            } else {
                // Prints hours and then zero-padded minutes, so 65 minutes prints 1 and 05; up to
                // 60 only minutes are printed, so 60 stays 60.
                stringBuilder.append(String.format("%1$1d時間%2$02d分", diffMin / 60, diffMin % 60));
            }
        } else {
            stringBuilder.append("BedTime");
        }

        return stringBuilder.toString();
    }

    private Bitmap decodeOverlayImageIfNeeded(int resourceId) {
        // Decodes only when the requested resource differs from the cached one, so repeated draws
        // within the same band reuse the bitmap.
        if (mOverlayImageId == Integer.MIN_VALUE || mOverlayImageId != resourceId) {
            DebugLog.d("try to decode bitmap : " + resourceId);
            mOverlayImageId = resourceId;
            mOverlayImage = BitmapFactory.decodeResource(getContext().getResources(), mOverlayImageId);
        }
        return mOverlayImage;
    }

    @Override
    public void onScreenOn() {
        // no need currently
    }

    @Override
    public void onScreenOff() {
        // no need currently
    }
}
