package ru.lorvetia.sign;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.lorvetia.sign";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.2.0";
  public static final String BASE_URL = "https://portal.example";
  public static final String ALLOWED_HOST = "portal.example";
}
