package com.velnenor.sleeppartner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnenor.sleeppartner.xperialabs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "labs";
  public static final int VERSION_CODE = 524289;
  public static final String VERSION_NAME = "0.4.B.0.1";
  // Fields from build type: release
  public static final boolean LOG_ENABLED = false;
  // Fields from product flavor: labs
  public static final boolean DRY_RUN = false;
}
