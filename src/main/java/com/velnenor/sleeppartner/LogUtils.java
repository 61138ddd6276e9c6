package com.velnenor.sleeppartner;

import java.util.regex.Pattern;

/**
 * Log utility class. Logging is disabled in this build.
 */
public class LogUtils {

    /**
     * If set to false, logging is excluded in compiled version.
     */
    public static final boolean LOG_ENABLED = BuildConfig.LOG_ENABLED;

    private static String runtime = System.getProperty("java.runtime.name");

    public static void d(final String msg) {
    }

    public static void v(final String msg) {
    }

    public static void e(final String msg) {
    }

    public static void w(final String msg) {
    }

    public static void e(final String msg, Throwable e) {
    }

    /**
     * Get the tag in the form SimpleClassName#method:line of the caller.
     *
     * @return tag of the logging.
     */
    private static String getTag() {
        final StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        // The fixed depth 4 assumes a set number of frames between getStackTrace and the logging
        // caller. Adding or removing a wrapper call shifts the tag onto a different frame.
        final StackTraceElement trace = stackTraces[4];
        final String cla = trace.getClassName();
        // Only the last dot-separated segment is kept, so "a.b.Foo" gives "Foo". Nested classes
        // keep their "$" part.
        final Pattern pattern = Pattern.compile("[\\.]+");
        final String[] splitedStr = pattern.split(cla);
        final String simpleClass = splitedStr[splitedStr.length - 1];
        final String mthd = trace.getMethodName();
        final int line = trace.getLineNumber();
        // Example tag: "Foo#bar:42".
        final String tag = simpleClass + "#" + mthd + ":" + line;

        return tag;
    }
}
