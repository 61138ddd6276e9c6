/*
 * Serialises adding and removing this layout through a BubblesManager so that only one request is
 * in flight at a time. While mIsWorking is set, later add or remove calls are queued in mRequests.
 * The attach and detach callbacks mark the current request done and run the next queued one. setup
 * must be called before any add or remove.
 */
package com.velnenor.sleeppartner.presenter.view.overlayanime;

import android.content.Context;
import android.util.AttributeSet;

import com.txusballesteros.bubbles.BubbleLayout;
import com.txusballesteros.bubbles.BubblesManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SafeBubbleLayout extends BubbleLayout {

    private enum RequestType {
        Add,
        Remove
    }

    private static class RequestInfo {
        public final RequestType mType;
        public final int mX;
        public final int mY;

        public RequestInfo(RequestType type, int x, int y) {
            mType = type;
            mX = x;
            mY = y;
        }
    }

    /**
     * mIsWorking is set while a manager call waits for its attach or detach callback; mIsAttached
     * follows the window state.
     */
    private AtomicBoolean mIsWorking = new AtomicBoolean();
    private AtomicBoolean mIsAttached = new AtomicBoolean();
    private List<RequestInfo> mRequests = new CopyOnWriteArrayList<>();
    private BubblesManager mBubblesManager;

    public SafeBubbleLayout(Context context) {
        super(context);
    }

    public SafeBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeBubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setup(BubblesManager manager) {
        mBubblesManager = manager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mIsAttached.set(true);

        if(mIsWorking.get() == true) {
            mIsWorking.set(false);
            doNext();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mIsAttached.set(false);

        if(mIsWorking.get() == true) {
            mIsWorking.set(false);
            doNext();
        }

    }

    public void addBubble(int x, int y) {

        if(mIsWorking.get() == false) {
            doAdd(x, y);
        } else {
            mRequests.add(new RequestInfo(RequestType.Add, x, y));
        }
    }

    public void removeBubble() {

        if(mIsWorking.get() == false) {
            doRemove();
        } else {
            mRequests.add(new RequestInfo(RequestType.Remove, 0, 0));
        }
    }

    private void doAdd(int x, int y) {
        // Adding a layout that is already attached is skipped and the queue moves on; doRemove
        // does the same for a layout that is already detached.
        if(mIsAttached.get() == false) {
            mIsWorking.set(true);
            mBubblesManager.addBubble(this, x, y);
        } else {
            doNext();
        }
    }

    private void doRemove() {
        if(mIsAttached.get() == true) {
            mIsWorking.set(true);
            mBubblesManager.removeBubble(this);
        } else {
            doNext();
        }
    }

    /**
     * Takes the oldest request; a skipped request calls back here, so one call can drain several
     * entries. Example: an add followed quickly by a remove queues the remove, and the attach
     * callback then starts it.
     */
    private void doNext() {
        if(mRequests.size() > 0) {
            RequestInfo  info = mRequests.get(0);
            mRequests.remove(info);

            switch (info.mType) {
                case Add:
                    doAdd(info.mX, info.mY);
                    break;
                case Remove:
                    doRemove();
                    break;
            }
        }
    }
}
