/*
 * Base for the overlay notifications: it keeps the Context given at construction and offers a
 * fade-in-then-out helper. It also declares the inflate, draw, init and update hooks that
 * subclasses fill in, while the screen callbacks come from ScreenObserver.ScreenStateListener.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.sleeppartner.observer.ScreenObserver;
import com.velnenor.sleeppartner.presenter.view.overlayanime.Timing.Timing;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;

public abstract class OverlayAnimatedNotification implements ScreenObserver.ScreenStateListener {

    /**
     * Countdown step in minutes; SandClock draws only when the remaining minutes are a multiple of
     * it.
     */
    protected static final int COUNTDOWN_PERIOD = 10; // minutes

    private Context mContext;

    public OverlayAnimatedNotification(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    protected void viewAnimation(View target) {
        viewAnimation(target, 2000, 2000);
    }

    /**
     * Fades from 0 to 1 and then from 1 to 0 in sequence, so the target ends at alpha 0; the set
     * is started but not kept, so callers cannot cancel it.
     */
    protected void viewAnimation(View target, long duration_in, long duration_out) {

        List<Animator> animatorList = new ArrayList<>();

        // in
        ObjectAnimator alpha = ObjectAnimator.ofFloat(target, "alpha", 0.0f, 1.0f);
        alpha.setDuration(duration_in);
        animatorList.add(alpha);

        // out
        alpha = ObjectAnimator.ofFloat(target, "alpha", 1.0f, 0.0f);
        alpha.setDuration(duration_out);
        animatorList.add(alpha);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animatorList);
        animatorSet.start();
    }


    public abstract void inflate(LayoutInflater inflater, ViewGroup parent);

    public abstract boolean draw(boolean forceDraw, Duration diffMin);

    public abstract void init(int judge, Timing timing);

    public abstract void update(int judge, Timing timing);

}
