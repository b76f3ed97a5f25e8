// Stand-in for the Naver Cafe SDK: keeps which of the cafe's home and widget is showing and logs each change (tag "Glink").
package com.naver.glink.android.sdk;

import android.content.Context;
import android.util.Log;

/**
 * The cafe's screens as state: the home opens once the SDK is initialized for a cafe, and
 * replaces the widget while it shows; closing the home tells the stopped listener.
 */
public final class Glink {

    private static final String TAG = "Glink";

    /**
     * Told when the SDK's home is closed.
     */
    public interface OnSdkStoppedListener {
        void onSdkStopped();
    }

    private static int cafeId;
    private static boolean showingHome;
    private static boolean showingWidget;
    private static OnSdkStoppedListener stoppedListener;

    private Glink() {
    }

    public static void init(Context context, String clientId, String clientSecret, int cafeId) {
        Glink.cafeId = cafeId;
        Log.i(TAG, "init " + clientId + " " + cafeId);
    }

    public static void setOnSdkStoppedListener(OnSdkStoppedListener listener) {
        stoppedListener = listener;
    }

    public static void startHome(Context context) {
        if (cafeId == 0) {
            Log.i(TAG, "startHome: not initialized");
            return;
        }
        showingHome = true;
        showingWidget = false;
        Log.i(TAG, "startHome " + cafeId);
    }

    public static void startWidget(Context context) {
        showingWidget = true;
        Log.i(TAG, "startWidget");
    }

    /**
     * Closes the home; the stopped listener is told when it was showing.
     */
    public static void stop(Context context) {
        Log.i(TAG, "stop");
        if (showingHome) {
            showingHome = false;
            if (stoppedListener != null) {
                stoppedListener.onSdkStopped();
            }
        }
    }

    public static void stopWidget(Context context) {
        showingWidget = false;
        Log.i(TAG, "stopWidget");
    }

    public static boolean isShowingHome() {
        return showingHome;
    }

    public static boolean isShowingWidget() {
        return showingWidget;
    }
}
