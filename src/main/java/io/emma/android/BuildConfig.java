package io.emma.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.emma.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 92;
  public static final String VERSION_NAME = "4.2.10";

  public static final int EMMA_BUILD = 92;
  public static final String EMMA_VERSION = "4.2.10";
}
