package com.ralrovik.cameraconnectcast.aic;

/**
 * The build's constants (written by hand: the Maven build has no BuildConfig generator).
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ralrovik.cameraconnectcast.aic";
    public static final boolean DEBUG = false;
}
