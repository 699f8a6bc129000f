package com.dranetec.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dranetec.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String DEFAULT_API = "https://live-api.htprod.dranetec.com/";
  public static final int VERSION_CODE = 600300000;
  public static final String VERSION_NAME = "6.3.0";
}
