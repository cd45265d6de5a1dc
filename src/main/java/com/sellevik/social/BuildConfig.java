package com.sellevik.social;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sellevik.social";
  public static final String BUILD_TYPE = "release";
  public static final String SERVER_URL = "https://server.example";
  public static final String IM_APPKEY = "YOUR_IM_APPKEY";
  public static final String WX_APPID = "YOUR_WX_APPID";
  public static final boolean LOG_DEBUG = false;
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.5";
}
