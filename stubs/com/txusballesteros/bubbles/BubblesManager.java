/*
 * Stand-in for the bubbles library's BubblesManager: puts each bubble in its own overlay window
 * through the WindowManager, on the main thread. It is ready once the initialization callback has
 * run, later on the main thread; before that, and after recycle, it adds nothing.
 */
package com.txusballesteros.bubbles;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class BubblesManager {

    private final WindowManager mWindowManager;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final List<BubbleLayout> mBubbles = new ArrayList<>();

    private OnInitializedCallback mInitializationCallback;

    private int mTrashLayoutResourceId;

    private boolean mInitialized;

    private BubblesManager(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * This stub binds no service. It only posts the ready flag and the callback to the main
     * thread, whereas the library binds its bubbles service and calls back once that service is
     * connected.
     */
    public void initialize() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mInitialized = true;
                if (mInitializationCallback != null) {
                    mInitializationCallback.onInitialized();
                }
            }
        });
    }

    /** Removes the bubbles still shown, telling each one, and stops adding. */
    public void recycle() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mInitialized = false;
                for (BubbleLayout bubble : new ArrayList<>(mBubbles)) {
                    removeNow(bubble);
                }
            }
        });
    }

    /**
     * In the library, bubbles can be dragged and dropped on the trash. Here the window stays
     * wherever x and y place it, since nothing handles touches.
     */
    public void addBubble(final BubbleLayout bubble, final int x, final int y) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!mInitialized || mBubbles.contains(bubble)) {
                    return;
                }
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSPARENT);
                params.gravity = Gravity.TOP | Gravity.START;
                params.x = x;
                params.y = y;
                mBubbles.add(bubble);
                mWindowManager.addView(bubble, params);
            }
        });
    }

    /** Takes the bubble's window away, then tells its listener; a bubble not shown is ignored. */
    public void removeBubble(final BubbleLayout bubble) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                removeNow(bubble);
            }
        });
    }

    private void removeNow(BubbleLayout bubble) {
        if (mBubbles.remove(bubble)) {
            mWindowManager.removeViewImmediate(bubble);
            bubble.notifyBubbleRemoved();
        }
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    public static class Builder {

        private final BubblesManager mManager;

        public Builder(Context context) {
            mManager = new BubblesManager(context);
        }

        public Builder setInitializationCallback(OnInitializedCallback callback) {
            mManager.mInitializationCallback = callback;
            return this;
        }

        /** The drag-to-trash target; the stand-in keeps no trash window. */
        public Builder setTrashLayout(int layoutResourceId) {
            mManager.mTrashLayoutResourceId = layoutResourceId;
            return this;
        }

        public BubblesManager build() {
            return mManager;
        }
    }
}
