/*
 * Tracks whether the app as a whole is in the foreground by watching activity resume and pause
 * events on one process-wide instance. A pause schedules a check 500 ms later, and a resume within
 * that window cancels it, so moving between activities raises no event. Listeners get onForeground
 * only on a background-to-foreground change, and onBackground only when the delayed check still
 * finds the app paused.
 */
package com.dranoto.sdk.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("WeakerAccess")
public class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = ForegroundMonitor.class.getName();

    private static ForegroundMonitor instance;

    /**
     * The callbacks are registered only on the first call; later calls, including those through
     * getInstance, ignore the application passed and return the shared instance.
     */
    public static ForegroundMonitor install(Application application) {
        if(instance == null) {
            instance = new ForegroundMonitor();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static ForegroundMonitor getInstance(Application application) {
        if(instance == null) {
            install(application);
        }

        return instance;
    }

    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }

    private boolean inForeground = false;
    private boolean paused = true;
    /**
     * Uses the looper of the thread that first builds the instance, and the delayed check runs on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * A copy-on-write list lets listeners be added while a notification loop is iterating;
     * addListener skips duplicates by equals.
     */
    private List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private Runnable pendingCheck;

    public void addListener(ForegroundListener listener) {
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !inForeground;
        inForeground = true;

        // This cancel is what absorbs a pause-resume pair, for example activity A pausing and
        // activity B resuming 200 ms later.
        if(null != pendingCheck) {
            handler.removeCallbacks(pendingCheck);
        }

        if(wasBackground) {
            LogUtil.info(TAG, "went foreground");
            for(ForegroundListener listener : listeners) {
                try {
                    listener.onForeground();
                } catch(Exception e) {
                    LogUtil.error(TAG, "Listener threw exception!\n" + e.getMessage());
                }
            }
        } else {
            LogUtil.info(TAG, "still foreground");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        if(pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
        }
        handler.postDelayed(pendingCheck = new Runnable() {
            @Override
            public void run() {
                // Both must hold: paused rules out a resume that came before the check, and
                // inForeground stops a second background event.
                if(inForeground && paused) {
                    inForeground = false;
                    LogUtil.info(TAG, "went background");
                    for(ForegroundListener listener : listeners) {
                        try {
                            listener.onBackground();
                        } catch(Exception e) {
                            LogUtil.error(TAG, "Listener threw exception!" + e.getMessage());
                        }
                    }
                } else {
                    LogUtil.info(TAG, "still foreground");
                }
            }
        }, 500);


    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // left blank
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // left blank
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // left blank
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // left blank
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // left blank
    }
}
