/*
 * Manages floating sheep bubbles shown through the bubbles library, adding, wiggling and removing
 * them as the clock moves past a target time. init builds the BubblesManager and records the
 * current time difference. updateBubble is then called repeatedly; it asks an AddBubbleStrategy
 * how many sheep to add and stops at the strategy's maximum. dispose sets a finalizing flag and
 * removes every bubble, and each removal comes back through onBubbleRemoved. The last removal
 * triggers _dispose, which recycles the manager and reports onFinalized. State is guarded by the
 * instance lock, and view animation is posted to the main thread.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.velnenor.sleeppartner.R;
import com.velnenor.sleeppartner.observer.ScreenObserver;
import com.velnenor.sleeppartner.presenter.view.overlayanime.AddBubbleStrategy.AddBubbleStrategy;
import com.velnenor.sleeppartner.presenter.view.overlayanime.AddBubbleStrategy.ChangeByLogAndIncreaseByTime;
import com.velnenor.sleeppartner.presenter.view.overlayanime.Timing.Timing;
import com.velnenor.sleeppartner.service.OverlayService;
import com.velnenor.sleeprec.util.DebugLog;
import com.txusballesteros.bubbles.BubbleLayout;
import com.txusballesteros.bubbles.BubblesManager;
import com.txusballesteros.bubbles.OnInitializedCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joda.time.Duration;

public class BubbleSheep implements BubbleLayout.OnBubbleRemoveListener, ScreenObserver.ScreenStateListener {

    private Context mContext;

    private BubblesManager mBubblesManager;
    /**
     * Bubbles currently shown; it shrinks through onBubbleRemoved and is null after _dispose.
     */
    private ArrayList<SafeBubbleLayout> mBubbles;
    private Random mRandom;
    private WindowManager mWindowManager;

    /**
     * Main-looper handler, so animations and screen-off work run on the UI thread whichever thread
     * calls in.
     */
    private Handler mHandler;

    /**
     * Set by dispose; once true, the removal of the last bubble tears everything down.
     */
    private boolean mIsFainalizing;
    private StateListener mListner;

    /**
     * hold the diff on screen off
     */
    private long mLastScreenOffDiffMin;
    /**
     * Latest judge and timing, stored by init or update and handed to each new strategy.
     */
    int mJudge;
    Timing mTiming;

    public BubbleSheep(Context context, StateListener listner) {
        mContext = context;
        mBubbles = new ArrayList<>();
        mRandom = new Random();
        mHandler = new Handler(Looper.getMainLooper());
        mListner = listner;
        mIsFainalizing = false;
    }

    public synchronized void init(int judge, Timing timing) {
        // Starts the screen-off baseline at the current difference, so the strategy has a value
        // before any screen-off event arrives.
        mLastScreenOffDiffMin = OverlayService.calcDiff(mContext).getStandardMinutes();

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mBubblesManager = new BubblesManager.Builder(mContext.getApplicationContext())
                .setTrashLayout(R.layout.bubble_trash_layout)
                .setInitializationCallback(new OnInitializedCallback() {
                    @Override
                    public void onInitialized() {
                        // Forwarded to the caller once the library finishes its setup.
                        mListner.onInitialized();
                    }
                })
                .build();
        mBubblesManager.initialize();
        mJudge = judge;
        mTiming = timing;
    }

    public synchronized void update(int judge, Timing timing) {
        mJudge = judge;
        mTiming = timing;
    }

    public synchronized void dispose() {
        mIsFainalizing = true;
        // With no bubbles, no removal callback will ever arrive, so teardown happens at once;
        // otherwise the last onBubbleRemoved does it.
        if (mBubbles.isEmpty()) {
            _dispose();
        } else {
            removeAllBubble();
        }
    }

    private synchronized void _dispose() {
        DebugLog.d("");
        mBubblesManager.recycle();

        mBubbles.clear();
        // Fields are dropped here, so the object cannot be reused after onFinalized.
        // onBubbleRemoved checks mBubbles for null so that later callbacks are ignored.
        mContext = null;
        mBubblesManager = null;
        mBubbles = null;
        mRandom = null;
        mWindowManager = null;
        mListner.onFinalized();
    }

    public synchronized boolean updateBubble(boolean judgeForceCountDown, Duration diff) {
        DebugLog.d("");
        boolean isAdded = false;

        // sheep are animated and added only within the 180 minutes after the target time
        long diffMin = diff.getStandardMinutes();
        // For example, diffMin -30 animates and may add sheep, while 0, any positive value or -181
        // clears all sheep instead. Minutes are truncated toward zero, so 59 seconds past the
        // target still counts as 0.
        if (diffMin < 0 && diffMin >= -180) {
            doAnimation();
            // The strategy sees the current difference, the difference captured at the last
            // screen-off, and the stored judge and timing.
            AddBubbleStrategy strategy = new ChangeByLogAndIncreaseByTime(judgeForceCountDown, diffMin, mLastScreenOffDiffMin, mJudge, mTiming);
            isAdded = addNewBubble(strategy);
        } else {
            removeAllBubble();
        }

        return isAdded;
    }

    private synchronized void removeAllBubble() {
        if (!mBubbles.isEmpty()) {
            DebugLog.d("mBubbles=" + mBubbles.size());
            // Iterates over a copy because onBubbleRemoved, registered as each bubble's listener,
            // removes entries from mBubbles.
            ArrayList<SafeBubbleLayout> clonedBubbles = new ArrayList<>(mBubbles);
            for (SafeBubbleLayout bubble : clonedBubbles) {
                bubble.removeBubble();
            }
        } else {
            DebugLog.d("empty");
        }
    }

    private boolean addNewBubble(AddBubbleStrategy strategy) {
        int addcount = strategy.getAddBubbleCount();
        DebugLog.d("Addcount = " + addcount);
        for (int i = 0; i < addcount; i++) {
            if (!_addNewBubble(strategy)) {
                // when addcount is more than 1, we have to break when _addNewBubble is failed.
                break;
            }
        }
        return (addcount > 0);
    }

    private boolean _addNewBubble(AddBubbleStrategy strategy) {
        DebugLog.d("");

        boolean isAdded = false;
        int maxNumOfSheep = strategy.getMaxNumOfSheep();
        // The cap is checked again for each sheep, so a count of 3 with one slot left adds one
        // sheep and ends the loop.
        if (mBubbles.size() >= maxNumOfSheep) {
            DebugLog.d("couldn't add sheep because already reached maxNumOfSheep=" + maxNumOfSheep);
            // no more adding

        } else {
            SafeBubbleLayout bubbleView = (SafeBubbleLayout) LayoutInflater.from(mContext).inflate(R.layout.bubble_layout, null);
            bubbleView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                }
            });

            // Registers this object, so every removal, including those started by removeAllBubble,
            // updates mBubbles.
            bubbleView.setOnBubbleRemoveListener(this);
            bubbleView.setup(mBubblesManager);
            ImageView image = (ImageView) bubbleView.findViewById(R.id.avatar);
            image.setImageResource(strategy.getResId());

            Display display = mWindowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // The position is random within the default display: x in [0, width) and y in [0,
            // height).
            bubbleView.addBubble(mRandom.nextInt(size.x), mRandom.nextInt(size.y));
            mBubbles.add(bubbleView);
            isAdded = true;
        }
        return isAdded;
    }

    private void doAnimation() {
        if (!mBubbles.isEmpty()) {
            // Wiggles one randomly chosen sheep on each update.
            int index = mRandom.nextInt(mBubbles.size());
            BubbleLayout b = mBubbles.get(index);
            viewAnimation(b);
        }
    }

    private void viewAnimation(final View v) {
        // Posted to the main looper because ObjectAnimator and view changes belong on the UI
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                _viewAnimation(v);
            }
        });
    }

    /**
     * Plays rotations of 0 to 30, 30 to -30 and -30 to 0 degrees in sequence, each with overshoot.
     * That is 200 + 400 + 200 = 800 ms, so the sheep rocks and settles upright.
     */
    private void _viewAnimation(View v) {
        List<Animator> animatorList = new ArrayList<Animator>();
        ObjectAnimator rotationAnimator =
                ObjectAnimator.ofFloat(v, "rotation", 0f, 30f);
        rotationAnimator.setDuration(200);
        rotationAnimator.setInterpolator(new OvershootInterpolator());
        animatorList.add(rotationAnimator);


        ObjectAnimator rotationAnimator2 =
                ObjectAnimator.ofFloat(v, "rotation", 30f, -30f);
        rotationAnimator2.setDuration(400);
        rotationAnimator2.setInterpolator(new OvershootInterpolator());
        animatorList.add(rotationAnimator2);


        ObjectAnimator rotationAnimator3 =
                ObjectAnimator.ofFloat(v, "rotation", -30f, 0f);
        rotationAnimator3.setDuration(200);
        rotationAnimator3.setInterpolator(new OvershootInterpolator());
        animatorList.add(rotationAnimator3);


        AnimatorSet set = new AnimatorSet();
        set.playSequentially(animatorList);
        set.start();
    }


    @Override
    public synchronized void onBubbleRemoved(BubbleLayout bubbleLayout) {
        // mBubbles is null after _dispose, and then the callback is only logged.
        if (mBubbles != null) {
            mBubbles.remove(bubbleLayout);
            DebugLog.d("bubbles=" + mBubbles.size());
            // Completes a pending dispose when the last bubble leaves.
            if (mIsFainalizing && mBubbles.isEmpty()) {
                _dispose();
            }
        } else {
            DebugLog.d("");
        }
    }


    @Override
    public void onScreenOn() {
        DebugLog.d("");
    }

    @Override
    public void onScreenOff() {
        DebugLog.d("");

        // Recorded on the main thread under the instance lock, matching the locked read in
        // updateBubble.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BubbleSheep.this) {
                    mLastScreenOffDiffMin = OverlayService.calcDiff(mContext).getStandardMinutes();
                }
            }
        });
    }

    /**
     * Callbacks for the library's setup finishing and for teardown completing after dispose.
     */
    public interface StateListener {
        void onInitialized();

        void onFinalized();
    }
}
