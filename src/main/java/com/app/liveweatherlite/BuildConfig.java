package com.app.liveweatherlite;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.app.liveweatherlite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "forGoogle";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "4.0";
}
