package com.u8.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.u8.sdk.utils.BMUtils;

/**
 * Stand-in for the U8 host's U8SDK: the host hands it its activity and the channel's SDK params
 * ({@link #init}), the channel reads the params back, shows its progress bar through it and
 * reports its results to it. Results are only logged with the tag "U8SDK" (where a game would be
 * called back), so tests read them from the log; nothing else is dispatched.
 */
public class U8SDK {

    private static final String TAG = "U8SDK";

    private static U8SDK instance;

    private Activity context;
    private SDKParams sdkParams;
    private ActivityCallbackAdapter activityCallback;
    private Dialog progressBar;

    private U8SDK() {
    }

    public static U8SDK getInstance() {
        if (instance == null) {
            instance = new U8SDK();
        }
        return instance;
    }

    /**
     * The host's setup: the real host loads the params from its config, this stand-in is given them.
     */
    public void init(Activity context, SDKParams params) {
        this.context = context;
        this.sdkParams = params;
    }

    /**
     * The host activity given to {@link #init}.
     */
    public Activity getContext() {
        return context;
    }

    public SDKParams getSDKParams() {
        return sdkParams;
    }

    /**
     * Kept only: this stand-in forwards no lifecycle calls.
     */
    public void setActivityCallback(ActivityCallbackAdapter callback) {
        this.activityCallback = callback;
    }

    public void onResult(int code, String msg) {
        Log.i(TAG, "onResult " + code + " " + msg);
    }

    public void onLoginResult(String result) {
        Log.i(TAG, "onLoginResult " + result);
    }

    public void onLogout() {
        Log.i(TAG, "onLogout");
    }

    public String getCurrChannel() {
        return sdkParams.getString("U8_Channel");
    }

    public String getAppKey() {
        return sdkParams.getString("AppKey");
    }

    public String getAppID() {
        return sdkParams.getString("AppID");
    }

    /**
     * Shows the loading dialog on the activity; one at a time, until {@link #removeProgressBar}.
     */
    public void loadProgressBar(Activity activity) {
        if (progressBar != null) {
            return;
        }
        progressBar = BMUtils.createLoadingDialog(activity);
        progressBar.show();
    }

    public void removeProgressBar() {
        if (progressBar == null) {
            return;
        }
        progressBar.dismiss();
        progressBar = null;
    }
}
