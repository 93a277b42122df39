package com.allalin.kiosk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cat.fcbarcelona.revista";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "withNotification";
  public static final int VERSION_CODE = 100010000;
  public static final String VERSION_NAME = "1.1";
}
