/*
 * Reads public static fields of the BuildConfig class named by CONFIG_NAME through reflection, so
 * flags can be looked up by name at run time. Each getter swallows lookup failures and returns a
 * default (false or null), so callers never see an exception for a missing class or field.
 */
package com.velnenor.sleeprec.util;

import java.lang.reflect.Field;

public class BuildConfigUtil {

    public static final String FIELD_LOGCAT_TAG = "LOGCAT_TAG";
    public static final String FIELD_LOG_ENABLED = "LOG_ENABLED";

    private static final String CONFIG_NAME = "com.velnenor.sleeprec.BuildConfig";

    /**
     * Returns false when the class or field is missing or not accessible. getField finds only
     * public fields, and the null receiver means only a static field can be read.
     */
    public static boolean getBoolean(String name) {
        boolean value = false;
        try {
            Class<?> config = Class.forName(CONFIG_NAME);
            Field f = config.getField(name);
            value = f.getBoolean(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            // do nothing
        }
        return value;
    }

    /**
     * Uses the same lookup as getBoolean but yields null on the same failures, so callers must
     * handle a null string.
     */
    public static String getString(String name) {
        String value = null;
        try {
            Class<?> config = Class.forName(CONFIG_NAME);
            Field f = config.getField(name);
            value = (String) f.get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            // do nothing
        }
        return value;
    }
}
