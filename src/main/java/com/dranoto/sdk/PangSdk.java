/*
 * A single eager instance is both the public entry point and the InitialBase that runs
 * initialization. init keeps the game's activity weakly, keeps the listener, and stores the
 * manifest's API key in the game session before checkPermissions continues. onSdkReady and
 * showError pass the outcome to that listener. The remaining methods hand off to tracking,
 * dialogs, preferences, server requests and customer service. The public volatile state field is
 * what outside code, such as the example runner, polls for completion.
 */
package com.dranoto.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dranoto.sdk.channel.TrackingManager;
import com.dranoto.sdk.customer_service.CustomerServiceManager;
import com.dranoto.sdk.dialog.PangSdkDialog;
import com.dranoto.sdk.network.Constants;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.network.vo.UpdatePushFlag;
import com.dranoto.sdk.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The SDK's public face: initialization, tracking, push flags, the finish dialog and customer
 * service.
 */
public final class PangSdk extends InitialBase {

    private static final String TAG = "PangSdk";

    public static final int STATE_NONE = 0;
    public static final int STATE_COMPLETED = 1;

    public interface PangSdkInitializeListener {
        void onCompleted();

        void onError(int code, String message);
    }

    public interface OnGameFinishDialogListener {
        boolean onFinish();
    }

    public interface OnUpdatePushFlagListener {
        void onSuccess();

        void onError(int code, String message);
    }

    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance always
     * returns this same object.
     */
    private static final PangSdk instance = new PangSdk();

    public static PangSdk getInstance() {
        return instance;
    }

    /**
     * Volatile so that a thread polling it sees writes made on another thread; it starts as
     * STATE_NONE.
     */
    public volatile int state = STATE_NONE;

    /**
     * Weak, so the SDK does not keep a destroyed activity alive; getActivity then returns null.
     */
    private WeakReference<Activity> activityRef;
    private PangSdkInitializeListener initializeListener;

    private PangSdk() {
    }

    /**
     * Starts initialization on the game's activity. The API key for the X-API-KEY header comes
     * from the app's manifest meta-data "com.dranoto.sdk.api_key".
     */
    public void init(Activity activity, PangSdkInitializeListener listener) {
        // Each call replaces the previous activity and listener, so only the latest caller hears
        // the outcome.
        activityRef = new WeakReference<>(activity);
        initializeListener = listener;
        try {
            // With no meta-data block the auth token is left untouched, and a missing key passes
            // null to setAuthToken.
            Bundle metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                getGameSession().setAuthToken(metaData.getString("com.dranoto.sdk.api_key"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure is only printed, and initialization continues without a token.
            e.printStackTrace();
        }
        // Hands control to the permission step, from which initialization continues.
        checkPermissions();
    }

    public static void setReleaseMode() {
        Constants.enableReleaseMode();
    }

    @Override
    void onSdkReady() {
        // With no listener, completion and errors are silently dropped.
        if (initializeListener != null) {
            initializeListener.onCompleted();
        }
    }

    @Override
    void showError(int code, String errMsg) {
        if (initializeListener != null) {
            initializeListener.onError(code, errMsg);
        }
    }

    @Override
    Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * Logs an SDK message, and posts it to the server's SDK log when the debug flag is set.
     */
    public void log(String message) {
        LogUtil.forceDebug(TAG, message);
        // Posts to the server only once game info is loaded and the debug flag is set;
        // execute(null) registers no result listener.
        if (getGameSession().getGameInfo() != null && hasFlag(FLAG_DEBUG)) {
            new SDKLog(message).execute(null);
        }
    }

    /**
     * The stored language code, or the device's language.
     */
    public String getLanguage() {
        String languageCode = preferenceStore().getLanguageCode();
        // A stored code wins; with none stored and a device language of "ko", this returns "ko".
        return languageCode != null ? languageCode : Locale.getDefault().getLanguage();
    }

    public Locale getLocale() {
        // Built from the language alone, so the locale carries no country.
        return new Locale(getLanguage());
    }

    public void showNaverCafe(Activity activity) {
        startNaverSdk(activity);
    }

    public void hideNaverCafe(Activity activity) {
        stopNaverSdk(activity);
    }

    /**
     * Asks whether to finish the game; the finish button calls the listener's onFinish.
     */
    public void showGameFinishDialog(Activity activity, final OnGameFinishDialogListener listener) {
        PangSdkDialog.showGameFinishDialog(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button reaches the listener, and the boolean it returns is
                // ignored here.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.onFinish();
                }
            }
        });
    }

    /**
     * Ends the SDK's work for a finishing game: leaves the channel and closes the cafe.
     */
    public void gameFinish(Activity activity) {
        // Leaves the tracking channel first, then closes the cafe for that activity.
        leaveChannel();
        stopNaverSdk(activity);
    }

    public void enterChannel(String channel) {
        TrackingManager.getInstance().enterChannel(channel);
    }

    public void leaveChannel() {
        TrackingManager.getInstance().leaveChannel();
    }

    public void notifyLevelUp(int level) {
        TrackingManager.getInstance().levelUp(level);
    }

    public void notifyChangedCharacterName(String server, String name) {
        TrackingManager.getInstance().addCharacter(server, name);
    }

    /**
     * Stores the push flags, which the next login's device carries, and sends them to the server.
     */
    public void updatePushFlags(boolean daytime, boolean nighttime, final OnUpdatePushFlagListener listener) {
        // Both flags are stored before the request is sent, so they stay stored even when the
        // server call fails.
        preferenceStore().setPushReceive(daytime);
        preferenceStore().setPushReceiveNight(nighttime);
        new UpdatePushFlag(daytime, nighttime).execute(new Request.OnRequestListener<UpdatePushFlag>() {
            @Override
            public void onSuccess(UpdatePushFlag request) {
                // A request can complete and still report failure; both that case and onFailure
                // pass the request's result code and message to onError.
                if (request.isSuccess()) {
                    listener.onSuccess();
                } else {
                    listener.onError(request.getResult(), request.getMessage());
                }
            }

            @Override
            public void onFailure(UpdatePushFlag request) {
                listener.onError(request.getResult(), request.getMessage());
            }
        });
    }

    public void showCustomerServiceCenter(Activity activity) {
        CustomerServiceManager.getInstance().openCustomerService(activity);
    }
}
