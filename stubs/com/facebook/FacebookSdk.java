// Stand-in for the Facebook SDK's entry point: keeps the application id and whether the SDK was initialized.
package com.facebook;

import android.content.Context;

/**
 * Process-wide SDK state: the application id and the initialized flag.
 */
public final class FacebookSdk {

    /**
     * Called once the SDK is initialized.
     */
    public interface InitializeCallback {
        void onInitialized();
    }

    private static String applicationId;
    private static boolean initialized;
    private static boolean debugEnabled;
    private static boolean autoLogAppEventsEnabled;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static void sdkInitialize(Context context) {
        sdkInitialize(context, null);
    }

    /**
     * Marks the SDK initialized with the application id set before, then calls the callback.
     */
    public static void sdkInitialize(Context context, InitializeCallback callback) {
        initialized = true;
        if (callback != null) {
            callback.onInitialized();
        }
    }
}
