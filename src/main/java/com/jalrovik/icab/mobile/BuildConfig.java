package com.jalrovik.icab.mobile;

/**
 * Compile-time build constants.
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jalrovik.icab.mobile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.2.0";

    public static final String BASE_URL = "https://rides.example";
}
