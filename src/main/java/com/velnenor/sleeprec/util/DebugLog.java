/*
 * Wraps android.util.Log so that each message is prefixed with the calling class's simple name,
 * method and source line, read from a fresh stack trace. The tag and the enable flag are read
 * once, at class load, through BuildConfigUtil. Public overloads funnel into private
 * three-argument methods that choose which stack frame to report. When logging is disabled, the
 * debug, info, verbose and warning paths drop the message and return 0, while error still logs the
 * bare message.
 */
package com.velnenor.sleeprec.util;

import android.text.TextUtils;
import android.util.Log;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugLog {

    /**
     * Null if the build field is absent, since BuildConfigUtil.getString returns null on failure.
     */
    private static final String TAG = BuildConfigUtil.getString(BuildConfigUtil.FIELD_LOGCAT_TAG);
    /**
     * False if the build field is absent, which turns off all levels except error.
     */
    private static final boolean LOG_ENABLED =
            BuildConfigUtil.getBoolean(BuildConfigUtil.FIELD_LOG_ENABLED);

    private static final int JSON_INDENT_SPACES = 2;

    /**
     * Frame indexes into a stack trace taken inside buildMessage. Frame 0 is buildMessage, 1 is
     * the private level method, and 2 is the public overload. So SELF (3) is whoever called that
     * overload. PARENT (4) skips one extra layer: for printJson, 2 is d(String,int), 3 is
     * printJson and 4 is its caller. Adding or removing a wrapper layer shifts these frames, so
     * the indexes must change with it.
     */
    public static final class StackIndex {
        public static final int SELF = 3;
        public static final int PARENT = 4;

        private StackIndex() {
            // hide constructor
        }
    }

    private DebugLog() {
        // hiding constructor
    }

    private static String buildMessage(String msg, int stackIndex) {
        // Get stack info.
        Throwable t = new Throwable();
        // Picks the frame of the logging call site, using the indexes described in StackIndex.
        StackTraceElement ste = t.getStackTrace()[stackIndex];
        String className = ste.getClassName();
        // Drops the package, so a class name like "a.b.Foo" becomes "Foo". A nested class keeps
        // its "$Inner" suffix.
        int lastDot = className.lastIndexOf(".");
        if (lastDot != -1) {
            className = className.substring(lastDot + 1);
        }
        String methodName = ste.getMethodName();
        int lineNumber = ste.getLineNumber();

        // Build message
        StringBuilder sb = new StringBuilder();
        // Produces text like "Foo#bar()-[42]: msg". The line number may be negative when the frame
        // has no line info.
        sb.append(className).append("#").append(methodName).append("()")
                .append("-[").append(lineNumber).append("]");
        // With a null or empty message, only the location part is logged.
        if (msg != null && !msg.isEmpty()) {
            sb.append(": ").append(msg);
        }
        return sb.toString();
    }

    /**
     * Starts at frame 1 to leave out this method's own frame. Every remaining frame is printed,
     * whatever LOG_ENABLED says.
     */
    public static void printStackTrace(int priority, String tag) {
        Throwable tr = new Throwable();
        StackTraceElement[] stacks = tr.getStackTrace();
        for (int i = 1, size = stacks.length; i < size; i++) {
            StackTraceElement elem = stacks[i];
            String fileName = elem.getFileName();
            int lineNum = elem.getLineNumber();
            String className = elem.getClassName();
            String methodName = elem.getMethodName();

            StringBuilder sb = new StringBuilder();
            sb.append(fileName).append("(").append(lineNum).append("): ")
                    .append(className).append("#").append(methodName).append("()");
            Log.println(priority, tag, sb.toString());
        }
    }

    /**
     * Logs the current time as a Joda ISO-8601 string in the default zone. A null or empty msg
     * logs only the timestamp; otherwise it becomes "timestamp - msg".
     */
    public static int time(String msg) {
        DateTime now = DateTime.now();
        String timeStr = now.toString();
        if (msg == null) {
            return d(TAG, timeStr, StackIndex.SELF);
        } else if (!msg.isEmpty()) {
            return d(TAG, timeStr + " - " + msg, StackIndex.SELF);
        }
        return d(TAG, timeStr, StackIndex.SELF);
    }

    public static int d(String msg) {
        return d(TAG, msg, StackIndex.SELF);
    }

    public static int d(String msg, int stackIndex) {
        return d(TAG, msg, stackIndex);
    }

    public static int d(String tag, String msg) {
        return d(tag, msg, StackIndex.SELF);
    }

    /**
     * Writes at INFO priority through Log.i and returns the byte count from Log, or 0 when
     * disabled.
     */
    private static int d(String tag, String msg, int stackIndex) {
        int num = 0;
        if (LOG_ENABLED) {
            num = Log.i(tag, buildMessage(msg, stackIndex));
        }
        return num;
    }

    public static int e(String msg) {
        return e(TAG, msg, StackIndex.SELF);
    }

    public static int e(String tag, String msg) {
        return e(tag, msg, StackIndex.SELF);
    }

    /**
     * Unlike the other levels, errors are logged even when disabled, but then without the
     * call-site prefix.
     */
    private static int e(String tag, String msg, int stackIndex) {
        int num = 0;
        if (LOG_ENABLED) {
            num = Log.e(tag, buildMessage(msg, stackIndex));
        } else {
            num = Log.e(tag, msg);
        }
        return num;
    }

    public static int i(String msg) {
        return i(TAG, msg, StackIndex.SELF);
    }

    public static int i(String tag, String msg) {
        return i(tag, msg, StackIndex.SELF);
    }

    private static int i(String tag, String msg, int stackIndex) {
        int num = 0;
        if (LOG_ENABLED) {
            num = Log.i(tag, buildMessage(msg, stackIndex));
        }
        return num;
    }

    public static int v(String msg) {
        return v(TAG, msg, StackIndex.SELF);
    }

    public static int v(String tag, String msg) {
        return v(tag, msg, StackIndex.SELF);
    }

    private static int v(String tag, String msg, int stackIndex) {
        int num = 0;
        if (LOG_ENABLED) {
            num = Log.v(tag, buildMessage(msg, stackIndex));
        }
        return num;
    }

    public static int w(String msg) {
        return w(TAG, msg, StackIndex.SELF);
    }

    public static int w(String tag, String msg) {
        return w(tag, msg, StackIndex.SELF);
    }

    private static int w(String tag, String msg, int stackIndex) {
        int num = 0;
        if (LOG_ENABLED) {
            num = Log.w(tag, buildMessage(msg, stackIndex));
        }
        return num;
    }

    /**
     * Only a JSON object parses; arrays or malformed text are silently ignored. PARENT is needed
     * because the message goes through d(String,int), one frame deeper than a direct d call.
     */
    public static final void printJson(String json) {
        if (!LOG_ENABLED || TextUtils.isEmpty(json)) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            String message = jsonObj.toString(JSON_INDENT_SPACES);
            d("\n" + message, StackIndex.PARENT);
        } catch (JSONException e) {
            // Do nothing
        }
    }
}
