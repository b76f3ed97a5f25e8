package com.dranoto.sdk.example.onestore;

/** The BuildConfig a game of this package has, which the SDK's purchase log reads. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String BUILD_TYPE = "debug";
}
