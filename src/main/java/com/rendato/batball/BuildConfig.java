package com.rendato.batball;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.rendato.batball";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "release_online";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "3.2.19";
  // Fields from build type: release
  // Fields from product flavor: release_online
}
