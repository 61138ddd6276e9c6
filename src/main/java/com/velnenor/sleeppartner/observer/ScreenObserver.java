/*
 * Turns system screen-on and screen-off broadcasts into listener callbacks. start begins an
 * AsyncHandler thread and registers a receiver for both actions. The receiver forwards each
 * broadcast to the observer, which posts a task that loops over the current listeners on that
 * thread. start and stop are synchronized on the observer and check the started flag, so repeating
 * either call does nothing.
 */
package com.velnenor.sleeppartner.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.sleeprec.util.AsyncHandler;
import com.velnenor.sleeprec.util.DebugLog;

public class ScreenObserver extends AbstractObserver<ScreenObserver.ScreenStateListener> {
    /**
     * Screen state listener.
     * Called on the observer's own handler thread.
     */
    public interface ScreenStateListener {
        /**
         * Called when screen state is on.
         */
        public void onScreenOn();
        /**
         * Called when screen state is off.
         */
        public void onScreenOff();
    }

    /**
     * Static nested class that holds an explicit observer reference; the same instance is
     * registered on start and unregistered on stop.
     */
    private static final class ScreenStateReceiver extends BroadcastReceiver {
        private ScreenObserver mObserver;

        public ScreenStateReceiver(ScreenObserver observer) {
            mObserver = observer;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.d("");
            // Null intents, null actions and any action other than the two registered are ignored.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                mObserver.onScreenOn();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                mObserver.onScreenOff();
            }
        }
    }

    private static final String THREAD_NAME = "ScreenObserver";
    private AsyncHandler mHandler;
    private ScreenStateReceiver mReceiver;

    public ScreenObserver(Context context) {
        super(context);

        mHandler = new AsyncHandler(THREAD_NAME);
        mReceiver = new ScreenStateReceiver(this);
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!isStarted()) {
                startObserver();
                setStarted(true);
            }
        }
    }

    private void startObserver() {
        // The handler is started before the receiver is registered, so a broadcast that arrives
        // right after registration posts to a running handler.
        mHandler.start();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (isStarted()) {
                stopObserver();
                setStarted(false);
            }
        }
    }

    private void stopObserver() {
        // Unregistering first stops new broadcasts before the handler thread is quit.
        mContext.unregisterReceiver(mReceiver);
        mHandler.quit();
    }

    private void onScreenOn() {
        distachScreenOn();
    }

    private void distachScreenOn() {
        // Posting moves the callbacks off the thread that delivered the broadcast, so slow
        // listeners do not hold up onReceive.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ScreenStateListener l : mListeners) {
                    if (l != null) {
                        l.onScreenOn();
                    }
                }
            }
        });
    }

    private void onScreenOff() {
        distachScreenOff();
    }

    private void distachScreenOff() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ScreenStateListener l : mListeners) {
                    if (l != null) {
                        l.onScreenOff();
                    }
                }
            }
        });
    }
}
