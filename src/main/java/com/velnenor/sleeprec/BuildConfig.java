package com.velnenor.sleeprec;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String FLAVOR = "external";
    public static final String LOGCAT_TAG = "Sleeprec";
    public static final boolean LOG_ENABLED = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.velnenor.sleeprec";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
