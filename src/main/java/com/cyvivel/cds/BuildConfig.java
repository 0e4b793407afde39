package com.cyvivel.cds;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyvivel.cds";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 26_07_001;
  public static final String VERSION_NAME = "26.07.001";
}
