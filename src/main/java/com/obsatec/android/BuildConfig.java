package com.obsatec.android;

/**
 * The build's constants. Written by hand: this project builds with Maven, which generates no
 * BuildConfig. This is the TV build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obsatec.android";
    /** Which flavour this is; AppSettings tells the builds apart by it ("tv", "full", "google", "huawei"). */
    public static final String APP_BUILD = "tv";
    /** Kept equal to the manifest's android:versionCode and versionName. */
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    private BuildConfig() {
    }
}
