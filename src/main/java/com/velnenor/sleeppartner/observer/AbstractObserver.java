/*
 * Keeps a listener list and a started flag for subclasses, which implement start and stop and
 * record their state through setStarted. destroy stops observing and then empties the list.
 */
package com.velnenor.sleeppartner.observer;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for observers that notify registered listeners.
 *
 * Subclasses decide how observing is started and stopped.
 */
public abstract class AbstractObserver<Listener> {
    /**
     * A copy-on-write list lets subclasses iterate it on another thread while listeners are added
     * or removed, with each loop seeing a snapshot.
     */
    protected List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    private boolean mStarted = false;     // state for observing system
    protected Context mContext;

    public AbstractObserver(Context context) {
        mContext = context;
    }

    public abstract void start();

    public abstract void stop();

    public boolean isStarted() {
        return mStarted;
    }

    public void addListener(Listener l) {
        if (l == null) {
            throw new IllegalArgumentException();
        }
        mListeners.add(l);
    }

    public void removeListener(Listener l) {
        if (l == null) {
            throw new IllegalArgumentException();
        }
        mListeners.remove(l);
    }

    public void destroy() {
        stop();
        clearListeners();
    }

    protected void setStarted(boolean started) {
        mStarted = started;
    }

    private void clearListeners() {
        mListeners.clear();
    }
}
