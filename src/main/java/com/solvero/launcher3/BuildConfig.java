package com.solvero.launcher3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.mirino.gamepophome";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bluestacksTorque";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "40.01";
}
