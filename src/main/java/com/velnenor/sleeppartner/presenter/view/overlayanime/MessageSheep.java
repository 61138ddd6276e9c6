/*
 * Shows a sheep overlay with a sign giving the remaining time, but only while the duration passed
 * to draw is at most 180 minutes. draw hides the root view past that limit and otherwise hands off
 * to _draw. _draw plays the sequence when Timing reports a timing for the stored judge, or when
 * forced and Timing's last timing is below the minutes recorded at the last screen-off. inflate
 * must run before draw because draw uses the views it binds, and init or update must run first so
 * that mTiming is set. Each finished sequence drops its images again.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.sleeppartner.LogUtils;
import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.presenter.view.overlayanime.Timing.Timing;
import com.velnenor.sleeppartner.service.OverlayService;
import com.velnenor.sleeprec.judge.Judge;
import com.velnenor.sleeprec.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;

public class MessageSheep extends OverlayAnimatedNotification {

    private View mRootView;
    private ImageView mHomeImage;
    private ImageView mSheepChiraImage;
    private TextView mSheepMessage;
    private AnimatorSet mAnimatorSet;
    /**
     * Remaining minutes from OverlayService.calcDiff, taken at inflate and again at each
     * screen-off; a forced draw compares Timing's last timing against it.
     */
    private long mLastScreenOffDiffMin;
    private Timing mTiming;
    /**
     * Judge value from init or update; it picks the sign and sheep drawables and is passed to
     * every Timing query.
     */
    private int mJudge;

    public MessageSheep(Context context) {
        super(context);
    }

    @Override
    public void inflate(LayoutInflater inflater, ViewGroup parent) {
        mRootView = inflater.inflate(R.layout.overlay_notify_message_sheep, parent);
        mHomeImage = (ImageView) mRootView.findViewById(R.id.overlay_sheep_home);
        mSheepChiraImage = (ImageView) mRootView.findViewById(R.id.overlay_sheep_chira);
        mSheepMessage = (TextView) mRootView.findViewById(R.id.overlay_sheep_sign);

        // Seeds the screen-off reference so that a forced draw before the first onScreenOff still
        // has a value to compare with.
        mLastScreenOffDiffMin = OverlayService.calcDiff(getContext()).getStandardMinutes();
    }

    @Override
    public boolean draw(boolean forceDraw, Duration diff) {
        long diffMin = diff.getStandardMinutes();

        DebugLog.d("diffMin:" + diffMin);
        boolean isDraw = false;

        // Beyond 180 minutes the whole root is made invisible and _draw is not called, so nothing
        // animates.
        if (diffMin <= 180) {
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
        mJudge = judge;
        mTiming = timing;
    }

    @Override
    public void update(int judge, Timing timing) {
        mJudge = judge;
        mTiming = timing;
    }

    private int homeImage() {
        return R.drawable.sheepfold;
    }

    /**
     * GOOD and any unknown value fall back to sign7. Keep this mapping in step with
     * chiraImage().
     */
    private int signImage(int judge) {

        int targetId = R.drawable.sheep_w_sign7;
        switch(judge) {
            case Judge.GOOD:
                break;
            case Judge.NOT_GOOD:
                targetId = R.drawable.sheep_w_sign8;
                break;
            case Judge.BAD:
                targetId = R.drawable.sheep_w_sign9;
                break;
            default:
                break;
        }

        return targetId;
    }

    /**
     * Same judge mapping as signImage(): GOOD and unknown values give sheep_w_02.
     */
    private int chiraImage(int judge) {
        int targetId = R.drawable.sheep_w_02;
        switch(judge) {
            case Judge.GOOD:
                break;
            case Judge.NOT_GOOD:
                targetId = R.drawable.sheep_w_05;
                break;
            case Judge.BAD:
                targetId = R.drawable.sheep_w_06;
                break;
            default:
                break;
        }

        return targetId;
    }

    private boolean _draw(boolean forceDraw, Duration diff) {
        long diffMin = diff.getStandardMinutes();

        LogUtils.d("diff:" + diff);

        // Stops a sequence still running from an earlier draw so that two sequences never drive
        // the same views at once.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        // Zero or negative remaining time returns false with no animation and leaves the views as
        // they were.
        if (diffMin <= 0) {
            return false;
        }

        boolean isDefaultTiming = false;

        if(mTiming.isTiming(diffMin, mJudge)) {
            isDefaultTiming = true;
        }

        if(forceDraw) {
            long lastTiming = mTiming.getLastTiming(diffMin, mJudge);
            DebugLog.d("lastTiming=" + lastTiming);
            DebugLog.d("mLastScreenOffDiffMin=" + mLastScreenOffDiffMin);

            // Example: a last timing of 60 against 90 minutes at the last screen-off gives 60 <
            // 90, so the forced draw plays; against 50 it would not, unless the scheduled check
            // already chose to play.
            if(lastTiming < mLastScreenOffDiffMin) {
                isDefaultTiming = true;
            }
        }

        if (isDefaultTiming) {

            mHomeImage.setVisibility(View.VISIBLE);
            mSheepChiraImage.setVisibility(View.VISIBLE);
            mSheepMessage.setVisibility(View.VISIBLE);

            // Text and images are set before the animators are built, because the first fade-in
            // reveals whatever the views hold at that moment.
            mSheepMessage.setText(generateTextMessage(diff));
            mHomeImage.setImageResource(homeImage());
            mSheepMessage.setBackgroundResource(signImage(mJudge));
            mSheepChiraImage.setImageResource(chiraImage(mJudge));

            List<View> viewList = new ArrayList<>();
            viewList.add(mHomeImage);
            viewList.add(mSheepChiraImage);

            List<Animator> animatorList = new ArrayList<>();

            Animator apearAnimator = getAnimators("alpha", 100, 0.0f, 1.0f, mHomeImage, mSheepChiraImage);
            // A zero-length alpha from 0 to 0 hides the sign at the start while the home and sheep
            // fade in over 100 ms.
            Animator disappearAnimator = getAnimator(mSheepMessage, "alpha", 0, 0.0f, 0.0f);

            AnimatorSet initialSet = new AnimatorSet();
            initialSet.playTogether(apearAnimator, disappearAnimator);
            animatorList.add(initialSet);

            // Second step: the sheep slides 70 px left over 500 ms with an overshoot.
            Animator animator = animateTranslationX(mSheepChiraImage, 500, 0.0f, -70.0f);
            animatorList.add(animator);

            AnimatorSet updateAnimation1 = new AnimatorSet();
            Animator disappearSheepAnimator = getAnimator(mSheepChiraImage, "alpha", 100, 1.0f, 0.0f);
            Animator appearMessageAnimator = getAnimator(mSheepMessage, "alpha", 100, 0.0f, 1.0f);
            // Third step: the sheep fades out as the sign fades in, and both slide from
            // translationX 0 to -150 over 500 ms; getAnimators sets no interpolator, so this slide
            // uses the default one.
            Animator moveAnimator = getAnimators("translationX", 500, 0.0f, -150.0f, mSheepChiraImage, mSheepMessage);
            updateAnimation1.playTogether(disappearSheepAnimator, appearMessageAnimator, moveAnimator);
            animatorList.add(updateAnimation1);

            // Alpha from 1 to 1 changes nothing, so this step is a 2000 ms hold with the sign
            // shown.
            Animator noAnimation = getAnimator(mHomeImage, "alpha", 2000, 1.0f, 1.0f);
            animatorList.add(noAnimation);

            animator = getAnimators("alpha", 500, 1.0f, 0.0f, mSheepMessage, mHomeImage);
            animatorList.add(animator);

            // Zero-length last step puts the sheep back at translationX 0, so the next sequence
            // starts from its resting place.
            animator = animateTranslationX(mSheepChiraImage, 0, 0, 0);
            animatorList.add(animator);

            mAnimatorSet = new AnimatorSet();

            mAnimatorSet.playSequentially(animatorList);

            mAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the reference means the next draw has nothing to cancel, and
                    // clearImages releases the drawables once the sequence has finished.
                    mAnimatorSet = null;
                    clearImages();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            mAnimatorSet.start();
            return true;
        } else {
            // When nothing plays, the images are released and all three views are set GONE,
            // leaving the root visible but empty.
            clearImages();
            mHomeImage.setVisibility(View.GONE);
            mSheepChiraImage.setVisibility(View.GONE);
            mSheepMessage.setVisibility(View.GONE);
            return false;
        }
    }

    private ObjectAnimator animateTranslationX(ImageView targetView,
            long duration, float start,
            float distance) {

        ObjectAnimator translation = ObjectAnimator.ofFloat(targetView,
                "translationX", start, distance);
        translation.setDuration(duration);
        translation.setInterpolator(new OvershootInterpolator());
        return translation;
    }

    private Animator getAnimator(View targetView, String property, long duration, float start, float end) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(targetView, property, start, end);
        alpha.setDuration(duration);
        alpha.setInterpolator(new OvershootInterpolator());
        return alpha;
    }

    private Animator getAnimators(String property, long duration, float start, float end, View... views) {

        // Returns null when no views are given; both callers here pass two.
        if (views == null || views.length == 0) {
            return null;
        }

        // One ObjectAnimator per view, all with the same property, range and duration, grouped
        // with playTogether so they run in step.
        List<Animator> animators = new ArrayList<>();
        AnimatorSet animatorSet = new AnimatorSet();


        for (View v : views) {
            Animator alpha = ObjectAnimator.ofFloat(v, property, start, end);
            alpha.setDuration(duration);
            animators.add(alpha);
        }

        animatorSet.playTogether(animators);

        return animatorSet;
    }

    private String generateTextMessage(Duration diff) {
        long diffMin = diff.getStandardMinutes();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getContext().getString(R.string.sign_sheep_message_text));
        stringBuilder.append("\n");

        if (diffMin > 0) {

            if (diffMin <= 60) {
                stringBuilder.append(getContext().getResources()
                        .getQuantityString(
                                R.plurals.sign_sheep_message_text_min,
                                (int) diffMin, (int) diffMin));
            } else {
                // Example: 75 minutes gives hour 1 and min 15, so the hour plural and then the
                // minute plural are appended; 120 gives min 0, so the minute part is left out. Up
                // to 60 only minutes are used, so exactly 60 reads as minutes.
                int hour = (int) (diffMin / 60);
                int min = (int) (diffMin % 60);
                stringBuilder.append(getContext().getResources()
                        .getQuantityString(R.plurals.sign_sheep_message_text_hour,
                                hour, hour));

                if (min != 0) {
                    stringBuilder.append(getContext().getResources()
                            .getQuantityString(
                                    R.plurals.sign_sheep_message_text_min,
                                    min, min));
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Removes both bitmaps and the sign background so that no drawables are held between
     * sequences; the next play sets them again.
     */
    private void clearImages() {
        mHomeImage.setImageBitmap(null);
        mSheepChiraImage.setImageBitmap(null);
        mSheepMessage.setBackground(null);
    }

    @Override
    public void onScreenOn() {
    }

    @Override
    public void onScreenOff() {
        // Refreshes the reference that the next forced draw compares against.
        mLastScreenOffDiffMin = OverlayService.calcDiff(getContext()).getStandardMinutes();
    }
}
