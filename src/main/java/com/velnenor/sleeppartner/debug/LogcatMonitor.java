/*
 * Runs the logcat command on a background thread and passes each non-empty output line to a
 * LogListener on that thread. start launches the thread only when none is running. The thread
 * reads lines until stop sets a shared flag guarded by mObjThreadBreak. It then closes the reader,
 * destroys the process and clears mThread. getTime is a separate helper that reads a clock time
 * from a line in logcat's time format.
 */
package com.velnenor.sleeppartner.debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Calendar;

/**
 * This class can monitor logcat.
 * This uses logcat command like
 *
 *  logcat -v time *:V
 */
public class LogcatMonitor {

    private static final String TAG = LogcatMonitor.class.getSimpleName();

    private final static String THREAD_NAME = "LogcatMonitor";

    /**
     * Called on the monitor thread for every non-empty line, in order; the listener must hand any
     * UI work to the main thread itself.
     */
    public interface LogListener {
        public void onLogOutput(String log);
    }
    private LogListener mListener;

    /**
     * Set by start on the caller's thread and cleared by the worker in finally, so a second start
     * is ignored until the previous thread has fully ended.
     */
    private Thread mThread = null;
    private Object mObjThreadBreak = new Object();
    private boolean mThreadBreak = false;

    public LogcatMonitor(LogListener listener) {
        mListener = listener;
    }

    public void start() {
        if (mThread == null) {

            mThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    BufferedReader reader = null;
                    Process p = null;
                    try {
                        // -v time prefixes each line with the date and time, and *:V includes
                        // every tag at verbose level. Without -d, logcat does not exit after
                        // printing the buffered log, so the loop runs until stopped.
                        p = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "*:V"});
                        reader = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset()), 1024);
                        String line;
                        while (true) {
                            synchronized (mObjThreadBreak) {
                                if(mThreadBreak) {
                                    break;
                                }
                            }
                            // readLine blocks until the next line arrives, so a stop only takes
                            // effect after one more line or the end of the stream. At end of
                            // stream readLine returns null on every call, and the loop then polls
                            // every 200 ms until stopped.
                            line = reader.readLine();
                            if (line == null || line.length() == 0) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {

                                }
                            }
                            else{
                                mListener.onLogOutput(line);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The logcat process ends with the thread that reads it.
                        if (p != null) {
                            p.destroy();
                        }
                        mThread = null;
                    }
                }
            }, THREAD_NAME);
            synchronized (mObjThreadBreak) {
                // The flag is reset before the new thread runs, so a stop() issued right after
                // this start() is kept.
                mThreadBreak = false;
            }
            mThread.start();
        }
    }

    /**
     * Reads hour, minute and second at fixed offsets 6–8, 9–11 and 12–14 of a line such as "MM-DD
     * 21:45:09.123 ...", giving today at 21:45:09 with the current milliseconds. Non-numeric
     * fields return null. Only NumberFormatException is caught, so a string shorter than 14
     * characters throws.
     */
    public static Calendar getTime(final String target) {
        Calendar time = null;

        try{
            int h = Integer.parseInt(target.substring(6, 8));
            int m = Integer.parseInt(target.substring(9, 11));
            int s = Integer.parseInt(target.substring(12, 14));

            time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, h);
            time.set(Calendar.MINUTE, m);
            time.set(Calendar.SECOND, s);
        }catch (NumberFormatException e) {
            time = null;
        }

        return time;
    }

    /**
     * Only sets the flag. It does not wait for the thread, which ends the logcat process when it
     * leaves its loop.
     */
    public void stop() {
        synchronized (mObjThreadBreak) {
            mThreadBreak = true;
        }
    }
}
