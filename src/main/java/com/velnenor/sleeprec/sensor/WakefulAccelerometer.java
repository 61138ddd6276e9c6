/*
 * Delivers accelerometer readings to registered listeners on the thread owned by AsyncHandler
 * while keeping the device awake during a recording session. start registers one shared
 * SensorEventHandler with the SensorManager in one of two ways: batched, with a report latency
 * derived from the sensor FIFO size, or unbatched, with a wake lock held until stop. stop and
 * destroy undo this registration. Each reading's timestamp is mapped to wall-clock nanoseconds by
 * InternalClock, which start resets. flush pushes batched readings out and holds a timed wake lock
 * until the flush-completed callback releases it.
 */
package com.velnenor.sleeprec.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.os.Build;

import com.velnenor.sleeprec.util.AsyncHandler;
import com.velnenor.sleeprec.util.DebugLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class WakefulAccelerometer {

    private static final String TAG = WakefulAccelerometer.class.getSimpleName();
    private static final String THREAD_NAME = WakefulAccelerometer.class.getSimpleName();

    /**
     * Marker returned by getOptimalReportLatency when batching cannot be used; startSensor checks
     * for it before enabling batching.
     */
    private static final int INVALID_LATENCY = -1;

    /**
     * Upper bound on how long flush keeps the wake lock if the flush-completed callback never
     * arrives.
     */
    private static final long FLUSH_TIMEOUT = 60 * 1000L; // 1 min
    /**
     * Approximate samples per second assumed for each delay mode; getOptimalReportLatency divides
     * the FIFO size by these to estimate how long the FIFO takes to fill.
     */
    private static final int FREQUENCY_GAME_MODE = 50;
    private static final int FREQUENCY_UI_MODE = 15;
    private static final int FREQUENCY_NORMAL_MODE = 5;

    private boolean mStarted;
    private InternalClock mInternalClock;
    private SensorEventHandler mEventHandler;
    private int mRate;
    private Sensor mSensor;
    private WakeLockHelper mWakeLock;
    private SensorManager mSensorManager;
    private AsyncHandler mHandler;
    /**
     * True only while the listener is registered with a report latency. It decides whether a wake
     * lock is held and whether flush does anything, and stopSensor resets it.
     */
    private boolean mBatchAvailable;

    public WakefulAccelerometer(Context context) {
        this(context, true);
    }

    /**
     * Passing includeGravity as false selects the linear acceleration sensor instead of the raw
     * accelerometer. If the device lacks the chosen type, mSensor is null and start leaves the
     * object stopped. The handler thread is started here, so every instance needs destroy to end
     * it.
     */
    public WakefulAccelerometer(Context context, boolean includeGravity) {
        mRate = SensorManager.SENSOR_DELAY_UI;
        mStarted = false;
        mBatchAvailable = false;
        mWakeLock = new WakeLockHelper(context, TAG);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        int sensorType = Sensor.TYPE_ACCELEROMETER;
        if (!includeGravity) {
            sensorType = Sensor.TYPE_LINEAR_ACCELERATION;
        }
        mSensor = mSensorManager.getDefaultSensor(sensorType);
        mHandler = new AsyncHandler(THREAD_NAME);
        mHandler.start();
        mInternalClock = new InternalClock();
        mEventHandler = new SensorEventHandler(this, mInternalClock);
    }

    /**
     * Order matters: stop unregisters the listener and releases the wake lock while the handler is
     * still alive, and only then is the thread quit and the listener list cleared.
     */
    public void destroy() {
        stop();
        mHandler.quit();
        mInternalClock.destroy();
        mEventHandler.destroy();
    }

    public void addEventListener(AccelerationEventListener l) {
        mEventHandler.addListener(l);
    }

    public void removeEventListener(AccelerationEventListener l) {
        mEventHandler.removeListener(l);
    }

    public int getRate() {
        return mRate;
    }

    public String getTag() {
        return mWakeLock.getTag();
    }

    public void start(int rate) {
        start(rate, false);
    }

    /**
     * Only the three delay codes listed in validateRate are accepted; anything else, including
     * SENSOR_DELAY_FASTEST, throws before any state changes. A call made while already started
     * does nothing beyond replacing mRate. Otherwise the clock is reset, so the first reading of
     * the new session becomes the time anchor.
     */
    public void start(int rate, boolean useBatch) {
        if (!validateRate(rate)) {
            throw new IllegalArgumentException("Rate is not applicable");
        }
        mRate = rate;
        synchronized (this) {
            if (!mStarted) {
                mStarted = true;
                mInternalClock.reset();
                startSensor(useBatch);
            }
        }
    }

    private boolean validateRate(int rate) {
        boolean applicable;
        switch (rate) {
            case SensorManager.SENSOR_DELAY_GAME:
            case SensorManager.SENSOR_DELAY_UI:
            case SensorManager.SENSOR_DELAY_NORMAL:
                applicable = true;
                break;
            default:
                applicable = false;
                break;
        }
        return applicable;
    }

    /**
     * Runs with the monitor held. A missing sensor rolls mStarted back, so a later stop skips
     * unregistering and no wake lock is taken.
     */
    private void startSensor(boolean useBatch) {
        if (mSensor == null) {
            mStarted = false;
            return;
        }

        // Batching needs API 19 and an explicit request. Without either, or when no usable latency
        // exists, the listener is registered with no report latency.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && useBatch) {
            int maxLatency = getOptimalReportLatency();
            if (maxLatency != INVALID_LATENCY) {
                mBatchAvailable = true;
            }
            if (mBatchAvailable) {
                boolean result = mSensorManager.registerListener(mEventHandler, mSensor, mRate,
                        maxLatency, mHandler.get());
                // If the batched registration fails, batching is marked off, so the listener is
                // registered without it and the wake lock is acquired below in its place.
                mBatchAvailable &= result;
            }
            if (!mBatchAvailable) {
                mSensorManager.registerListener(mEventHandler, mSensor, mRate, mHandler.get());
            }
            DebugLog.d("BATCH=" + mBatchAvailable + " : " + maxLatency);
        } else {
            mSensorManager.registerListener(mEventHandler, mSensor, mRate, mHandler.get());
        }
        // Unbatched sessions keep the device awake through the wake lock; batched sessions rely on
        // the sensor FIFO instead and hold none.
        onSensorStarted(mBatchAvailable);
    }

    public boolean isBatchInUse() {
        return mBatchAvailable;
    }

    public int getOptimalReportLatency() {
        return getOptimalReportLatency(mSensor, mRate);
    }

    /**
     * The fill time in seconds is maxEventCount divided by the mode's rate, using integer
     * division. For example, 3000 slots at SENSOR_DELAY_UI give 3000 / 15 = 200 s; a tenth of that
     * is 20, so the timeout is 160 s, or 160,000,000 microseconds. A zero FIFO, an unlisted rate,
     * or a fill time under ten seconds (such as 100 slots at UI mode: 6 / 10 = 0) yields
     * INVALID_LATENCY.
     */
    private int getOptimalReportLatency(Sensor sensor, int samplingPeriod) {
        int latencyMicros = INVALID_LATENCY;
        int maxEventCount = sensor.getFifoMaxEventCount();
        if (maxEventCount == 0) {
            return latencyMicros;
        }

        int samplesInSingleSec;
        switch (samplingPeriod) {
            case SensorManager.SENSOR_DELAY_GAME:
                samplesInSingleSec = FREQUENCY_GAME_MODE;
                break;
            case SensorManager.SENSOR_DELAY_UI:
                samplesInSingleSec = FREQUENCY_UI_MODE;
                break;
            case SensorManager.SENSOR_DELAY_NORMAL:
                samplesInSingleSec = FREQUENCY_NORMAL_MODE;
                break;
            default:
                return latencyMicros;
        }
        int tenthOfFillSec = (maxEventCount / samplesInSingleSec) / 10;
        if (tenthOfFillSec != 0) {
            // report at roughly 80% of the FIFO capacity
            int timeoutSec = 8 * tenthOfFillSec;
            latencyMicros = (int) TimeUnit.SECONDS.toMicros(timeoutSec);
        }
        return latencyMicros;
    }

    private void onSensorStarted(boolean batchInUse) {
        if (!batchInUse) {
            mWakeLock.acquire();
        }
    }

    /**
     * Shares the monitor with start, and calling it while stopped does nothing, so repeated stops
     * never unregister or release twice.
     */
    public void stop() {
        synchronized (this) {
            if (mStarted) {
                mStarted = false;
                stopSensor();
            }
        }
    }

    /**
     * onSensorStopped must read mBatchAvailable before it is cleared. Clearing it first would
     * release a wake lock that a batched session never acquired.
     */
    private void stopSensor() {
        mSensorManager.unregisterListener(mEventHandler, mSensor);
        mHandler.removeAll();
        onSensorStopped(mBatchAvailable);
        mBatchAvailable = false;
    }

    private void onSensorStopped(boolean batchInUse) {
        if (!batchInUse) {
            mWakeLock.release();
        }
    }

    public boolean isStarted() {
        synchronized (this) {
            return mStarted;
        }
    }

    public boolean isWakeLockHeld() {
        return mWakeLock.isHeld();
    }

    /**
     * Returns false when stopped, below API 19, or when batching is off. On success the timed wake
     * lock stays held until onFlushCompleted releases it or FLUSH_TIMEOUT passes; on failure it is
     * released at once.
     */
    public boolean flush() {
        synchronized (this) {
            if (!mStarted) {
                return false;
            }
        }
        boolean flushed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mBatchAvailable) {
            mWakeLock.acquire(FLUSH_TIMEOUT);
            flushed = mSensorManager.flush(mEventHandler);
            DebugLog.time("FLUSH=" + flushed);
            if (!flushed) {
                mWakeLock.release();
            }
        }
        return flushed;
    }

    /**
     * Called by SensorEventHandler after every listener has seen the flush completion, which
     * balances the acquire in flush.
     */
    protected void onFlushCompleted() {
        mWakeLock.release();
    }

    /**
     * The single listener registered with the SensorManager. Sensor callbacks arrive on the
     * handler thread while listeners may be added or removed from other threads; the copy-on-write
     * list handles this by having each dispatch iterate a snapshot.
     */
    private static final class SensorEventHandler implements SensorEventListener2 {

        private WakefulAccelerometer mAccelerometer;
        private List<AccelerationEventListener> mListeners;
        private InternalClock mInternalClock;
        private AccelerationEvent mLastEvent;

        public SensorEventHandler(WakefulAccelerometer accelerometer, InternalClock internalClock) {
            mListeners = new CopyOnWriteArrayList<AccelerationEventListener>();
            mAccelerometer = accelerometer;
            mInternalClock = internalClock;
        }

        /**
         * Null is rejected and a listener already present is not added again, so each listener
         * receives each event once.
         */
        public void addListener(AccelerationEventListener l) {
            if (l == null) {
                throw new IllegalArgumentException("listener should not be null");
            }
            if (!mListeners.contains(l)) {
                mListeners.add(l);
            }
        }

        public void removeListener(AccelerationEventListener l) {
            if (l == null) {
                throw new IllegalArgumentException("listener should not be null");
            }
            if (mListeners.contains(l)) {
                mListeners.remove(l);
            }
        }

        public void destroy() {
            mListeners.clear();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }

        @Override
        public void onSensorChanged(SensorEvent event) {
            int accuracy = event.accuracy;
            // The values array is copied because the framework may reuse the SensorEvent object
            // after this callback returns.
            float[] values = event.values.clone();
            long timestamp = event.timestamp;
            // Readings with a zero timestamp are skipped, which also keeps InternalClock.convert
            // from throwing.
            if (timestamp != 0) {
                long sensorTime = mInternalClock.convert(timestamp);
                AccelerationEvent currentEvent = new AccelerationEvent(accuracy, values,
                        sensorTime);
                // A reading that eventEquals the last dispatched one is dropped. mLastEvent only
                // advances on dispatch, so each comparison is against what listeners last
                // received.
                if (mLastEvent == null || !mLastEvent.eventEquals(currentEvent)) {
                    dispatchAccelerationChanged(currentEvent);
                    mLastEvent = currentEvent;
                }
            }
        }

        private void dispatchAccelerationChanged(AccelerationEvent event) {
            for (AccelerationEventListener l : mListeners) {
                l.onAccelerationChanged(event);
            }
        }

        @Override
        public void onFlushCompleted(Sensor sensor) {
            dispatchFlushCompleted();
        }

        private void dispatchFlushCompleted() {
            for (AccelerationEventListener l : mListeners) {
                l.onFlushCompleted();
            }
            mAccelerometer.onFlushCompleted();
        }
    }

    public interface AccelerationEventListener {
        void onAccelerationChanged(AccelerationEvent event);

        void onFlushCompleted();
    }

    /*
     * Sensor timestamp is the reading's timestamp in nanoseconds since boot time.
     * It is not affected by user intervene (ex. change in system time). The mInternalClock
     * synchronizes this value with the system clock (returned by System#currentTimeMillis()).
     * The clock sync shall be done by using only initial reading time and then timestamps of
     * readings will be ticking as system.
     */
    private static final class InternalClock {

        private static final long INVALID_TIME = -1L;

        private long mSystemBaseNanos;
        private long mSensorBaseNanos;

        public InternalClock() {
        }

        public void destroy() {

        }

        /**
         * Called on each start so a new session takes a fresh wall-clock anchor rather than
         * reusing the previous one.
         */
        public void reset() {
            mSystemBaseNanos = INVALID_TIME;
            mSensorBaseNanos = INVALID_TIME;
        }

        /**
         * The first non-zero timestamp after reset pins both bases; later results add the sensor's
         * elapsed nanoseconds to the wall-clock base. For example, a first reading at sensor time
         * 5,000,000,000 with currentTimeMillis at 1,000 sets the bases to 5,000,000,000 and
         * 1,000,000,000. A reading at 5,020,000,000 then converts to 1,020,000,000.
         */
        public long convert(long sensorNanos) {
            if (sensorNanos == 0) {
                throw new IllegalArgumentException("Invalid timestamp");
            }
            if (mSystemBaseNanos == INVALID_TIME) {
                mSystemBaseNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
                mSensorBaseNanos = sensorNanos;
            }
            return mSystemBaseNanos + (sensorNanos - mSensorBaseNanos);
        }
    }
}
