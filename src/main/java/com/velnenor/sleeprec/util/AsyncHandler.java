package com.velnenor.sleeprec.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * The AsyncHandler's instance is able to create or release thread.
 */
public class AsyncHandler {

    /**
     * mThread and mInternalHandler are guarded by this. They are set together in start() and
     * cleared together in quit().
     */
    private InternalHandler mInternalHandler;
    protected String mThreadName;
    private HandlerThread mThread;

    /**
     * A static class with an explicit back reference, so the handler holds no implicit outer
     * instance. It forwards every message to AsyncHandler.handleMessage on the worker thread.
     */
    private static final class InternalHandler extends Handler {

        private AsyncHandler mHandler;

        public InternalHandler(AsyncHandler h, Looper l) {
            super(l);
            mHandler = h;
        }

        @Override
        public void handleMessage(Message msg) {
            mHandler.handleMessage(msg);
        }
    }

    /**
     * The name is required because start() uses it as the HandlerThread name.
     */
    public AsyncHandler(String name) {
        if (name == null) {
            throw new IllegalArgumentException("thread name should not be null");
        }
        this.mThreadName = name;
    }

    /**
     * Returns a Message object from global pool.
     *
     * @return the Message object
     */
    public Message obtainMessage() {
        synchronized (this) {
            // Before start() or after quit(), mInternalHandler is null, so the returned Message
            // has no target handler.
            return Message.obtain(mInternalHandler);
        }
    }

    /**
     * Returns a Message from global pool.
     *
     * @param what value to set Message.what to.
     * @return the Message object
     */
    public Message obtainMessage(int what) {
        synchronized (this) {
            return Message.obtain(mInternalHandler, what);
        }
    }

    /**
     * Returns a Message from global pool.
     *
     * @param run the runnable in the obtained Message
     * @return the Message object
     */
    public Message obtainMessage(Runnable run) {
        synchronized (this) {
            return Message.obtain(mInternalHandler, run);
        }
    }

    /**
     * Returns a Message from global pool.
     *
     * @param what value to set Message.what to.
     * @param obj value to set Message.obj to
     * @return the Message object
     */
    public Message obtainMessage(int what, Object obj) {
        synchronized (this) {
            return Message.obtain(mInternalHandler, what, obj);
        }
    }

    /**
     * Returns the thread name.
     * @return the thread name
     */
    public String getThreadName() {
        return mThreadName;
    }

    /**
     * Start the thread to process messages.
     */
    public void start() {
        // Calling start() again while the thread exists does nothing. After quit() it creates a
        // fresh thread.
        synchronized (this) {
            if (mThread == null) {
                mThread = new HandlerThread(mThreadName);
                mThread.start();
                // getLooper() blocks until the new thread has prepared its looper. It returns null
                // only if the thread is no longer alive; then no handler is created and every send
                // or post returns false.
                Looper l = mThread.getLooper();
                if (l != null) {
                    mInternalHandler = new InternalHandler(this, l);
                }
            }
        }
    }

    /**
     * Get the Looper object.
     * @return the Looper object
     */
    public Looper getLooper() {
        synchronized (this) {
            // Throws instead of returning null, unlike get(), which returns null before start()
            // and after quit().
            if (mThread == null || !mThread.isAlive()) {
                throw new IllegalStateException("must be called after starting");
            }
            return mThread.getLooper();
        }
    }

    /**
     * Get the Handler instance.
     *
     * @return the internal Handler instance
     */
    public Handler get() {
        synchronized (this) {
            return mInternalHandler;
        }
    }

    /**
     * Send a message to the thread that the AsyncHandler creates.
     *
     * @param what the identity of message.
     * @return true if the message is sent, otherwise false.
     */
    public boolean sendMessage(int what) {
        synchronized (this) {
            boolean result = false;
            // Returns false instead of throwing when not started or already quit. All the send and
            // post methods follow this rule.
            if (mInternalHandler != null) {
                result = mInternalHandler.sendEmptyMessage(what);
            }
            return result;
        }
    }

    /**
     * Send the message to the thread that the AsyncHandler creates after
     * the specified time in milliseconds passed.
     *
     * @param what the identity of message.
     * @param delayMillis the delay milliseconds
     * @return true if the message is sent, otherwise false.
     */
    public boolean sendMessageDelayed(int what, long delayMillis) {
        synchronized (this) {
            boolean result = false;
            if (mInternalHandler != null) {
                result = mInternalHandler.sendEmptyMessageDelayed(what, delayMillis);
            }
            return result;
        }
    }

    /**
     * Send a message to the thread that the AsyncHandler creates.
     *
     * @param msg the message object
     * @return true if the message is sent, otherwise false.
     */
    public boolean sendMessage(Message msg) {
        synchronized (this) {
            boolean result = false;
            if (mInternalHandler != null) {
                result = mInternalHandler.sendMessage(msg);
            }
            return result;
        }
    }

    /**
     * Send a message to the thread that the AsyncHandler creates after
     * the specified time in milliseconds passed.
     *
     * @param msg the message object.
     * @param delayMillis the delay milliseconds.
     * @return true if the message is sent, otherwise false.
     */
    public boolean sendMessageDelayed(Message msg, long delayMillis) {
        synchronized (this) {
            boolean result = false;
            if (mInternalHandler != null) {
                result = mInternalHandler.sendMessageDelayed(msg, delayMillis);
            }
            return result;
        }
    }

    /**
     * Process messages.
     * Subclass can override it if the AsyncHandler's instance need to
     * process message in executed thread.
     *
     * @param msg the message object.
     */
    public void handleMessage(Message msg) {
        // subclass can override this method for processing messages
    }

    /**
     * Add a runnable object to the message queue of the thread that the AsyncHandler creates.
     * The runnable will be run on the thread.
     *
     * @param r the runnable object
     * @return true if the message is sent, otherwise false.
     */
    public boolean post(Runnable r)  {
        synchronized (this) {
            boolean result = false;
            if (mInternalHandler != null) {
                result = mInternalHandler.post(r);
            }
            return result;
        }
    }

    /**
     * Add a runnable object to the message queue of the thread that the AsyncHandler creates.
     * The runnable will be run on the thread after the specified delay milliseconds.
     *
     * @param r the runnable object
     * @param delayMillis the delay milliseconds
     * @return true if the message is sent, otherwise false.
     */
    public boolean postDelayed(Runnable r, long delayMillis) {
        synchronized (this) {
            boolean result = false;
            if (mInternalHandler != null) {
                result = mInternalHandler.postDelayed(r, delayMillis);
            }
            return result;
        }
    }

    /**
     * Add a runnable object to the message queue of the thread that the AsyncHandler creates.
     * The runnable will be run on the thread at specified time in milliseconds.
     *
     * @param r the runnable object
     * @param uptimeMillis the specified time in milliseconds
     * @return true if the message is sent, otherwise false.
     */
    public boolean postAtTime(Runnable r, long uptimeMillis) {
        synchronized (this) {
            boolean result = false;
            if (mInternalHandler != null) {
                result = mInternalHandler.postAtTime(r, uptimeMillis);
            }
            return result;
        }
    }

    /**
     * Remove the specified runnable object from the message
     * queue of the thread that the AsyncHandler creates.
     *
     * @param r remove the runnable
     */
    public void remove(Runnable r) {
       synchronized (this) {
            if (mInternalHandler != null) {
                mInternalHandler.removeCallbacks(r);
            }
        }
    }

    /**
     * Remove all messages and runnable objects from the message
     * queue of the thread that the AsyncHandler creates.
     */
    public void removeAll() {
        synchronized (this) {
            if (mInternalHandler != null) {
                // A null token matches every callback and message in the queue.
                mInternalHandler.removeCallbacksAndMessages(null);
            }
        }
    }

   /**
    * Quit current thread safely if thread has been created.
    */
    public void quit() {
        synchronized (this) {
            if (mThread != null) {
                // removeAll() goes through mInternalHandler, so it must run before the fields are
                // cleared. quitSafely then lets the message being handled finish before the looper
                // exits.
                removeAll();
                mThread.quitSafely();
                // Clearing both fields lets a later start() build a new thread. Until then, send
                // and post return false.
                mThread = null;
                mInternalHandler = null;
            }
        }
    }
}
