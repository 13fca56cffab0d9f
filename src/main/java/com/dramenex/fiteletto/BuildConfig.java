package com.dramenex.fiteletto;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dramenex.fiteletto.production";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.9";
  public static final String TRUSTED_HOST = "app.example";
  public static final String TRUSTED_ORIGIN = "https://app.example";
}
