package com.evdarex.attribution;

public final class BuildConfig {
    public static final String SDK_VERSION  = "0.0.7";
    public static final String BUILD_TYPE   = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.evdarex.attribution";
    public static final boolean DEBUG = false;
}
