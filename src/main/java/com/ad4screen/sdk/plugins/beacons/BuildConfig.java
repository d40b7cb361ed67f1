package com.ad4screen.sdk.plugins.beacons;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ad4screen.sdk.plugins.beacons";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1210;
  public static final String VERSION_NAME = "1.2.1";
}
