package com.quavivex.lectekfm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ay.lectekfm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tengxun";
  public static final int VERSION_CODE = 220;
  public static final String VERSION_NAME = "2.2.0";
  // Fields from build type: release
  public static final boolean LOG_DEBUG = DEBUG;
}
