package com.zenvero.uniad;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.zenvero.uniad";
    public static final String BUILD_TYPE = "release";
}
