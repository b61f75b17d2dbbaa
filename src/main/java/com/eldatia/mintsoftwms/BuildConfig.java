package com.eldatia.mintsoftwms;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.eldatia.mintsoftwms";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 374;
  public static final String VERSION_NAME = "2.4.6";
}
