package com.evdarex.attribution;

/**
 * Compile-time constants.
 */
public final class BuildConfig {
    public static final String SDK_VERSION = "0.0.12";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.evdarex.attribution";
}
