/*
 * Records itself as a static instance when the process starts and installs ForegroundMonitor. It
 * then tracks the resumed activity through lifecycle callbacks: a resume stores that activity's
 * component and any pause clears it.
 */
package com.dranoto.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;

import com.dranoto.sdk.util.ForegroundMonitor;

/**
 * The application. It keeps itself as the process-wide context and tracks the activity in front,
 * which a push notification opens when tapped.
 */
public class App extends Application {

    /**
     * Null until onCreate has run.
     */
    private static App instance;

    private ComponentName currentComponentName;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ForegroundMonitor.install(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Android pauses the old activity before resuming the new one, so a switch briefly
                // leaves the value null and then sets the new component.
                currentComponentName = activity.getComponentName();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared on any pause without checking which activity paused; this relies on
                // pause and resume alternating.
                currentComponentName = null;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The activity in front, or null when none is resumed.
     */
    public ComponentName getCurrentComponentName() {
        return currentComponentName;
    }
}
