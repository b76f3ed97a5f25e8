package com.dranoto.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.naver.glink.android.sdk.Glink;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.notices.NoticeManager;
import com.dranoto.sdk.permission.PermissionChecker;
import com.dranoto.sdk.terms.TermsActivity;
import com.dranoto.sdk.util.AppUtil;
import com.dranoto.sdk.util.LogUtil;
import com.dranoto.sdk.util.SdkHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal implementation for the initialization.
 * This class drives initialization in a fixed order: permissions, then game information, then
 * terms, then notices, then completion. Each step may pause for an activity result.
 */
abstract class InitialBase extends SdkHelper {

    private static final String TAG = "PangSdkInitialImp";

    /**
     * Called when the permissions have been granted.
     */
    private void onPermissionsGranted() {
        LogUtil.forceInfo(TAG, "# All permissions are granted");

        fetchGameInformation();
    }

    /**
     * Called when the terms are accepted.
     */
    private void onTermsAccepted() {
        // The activity may be gone by the time an asynchronous step finishes. Each step then
        // returns silently and leaves the SDK state unchanged.
        if (getActivity() == null) {
            return;
        }

        LogUtil.forceInfo(TAG, "# Accepted terms.");
        // Notices come after terms. When notices are shown, the other path to
        // onInitializationCompleted is onActivityResult with request code 3020.
        if (!showNoticesIfNeeded()) {
            onInitializationCompleted();
        }
    }

    /**
     * Called when the initialization is completed.
     */
    private void onInitializationCompleted() {
        if (getActivity() == null) {
            return;
        }

        LogUtil.forceInfo(TAG, "# DranoTo SDK initialized");

        // The state is set before onSdkReady, so code run from that callback already sees the SDK
        // as completed.
        PangSdk.getInstance().state = PangSdk.STATE_COMPLETED;
        onSdkReady();
    }

    /**
     * Called when all the initialization has been done.
     */
    abstract void onSdkReady();

    /**
     * Called when there is an error.
     *
     * @param code
     *       the error code
     * @param errMsg
     *      the error message
     */
    private void reportError(int code, String errMsg) {
        if (getActivity() == null) {
            return;
        }

        LogUtil.forceWarn(TAG, "# onError: " + code + " / " + errMsg);
        showError(code, errMsg);
    }

    /**
     * Called when there is an error to show.
     *
     * @param code
     *      the error code
     * @param errMsg
     *      the error message
     */
    abstract void showError(int code, String errMsg);

    /**
     * Returns the current {@link Activity}.
     *
     * @return
     *      the {@link Activity}.
     */
    abstract Activity getActivity();

    /**
     * Receives the activity result.
     *
     * @param requestCode
     *      The request code.
     * @param resultCode
     *      The result code.
     * @param data
     *      The result data.
     */
    final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 9999 exits the app whatever the request code, so it is checked before the
        // switch.
        if (resultCode == 9999) {
            LogUtil.forceInfo(TAG, "# App finish");
            AppUtil.exitApp(getActivity());
            return;
        }

        // Each request code resumes one step. Any result other than RESULT_OK leaves
        // initialization stalled at that step, and unknown codes are ignored.
        switch (requestCode) {
            case 3000:
                if (resultCode == Activity.RESULT_OK) {
                    onPermissionsGranted();
                }
                break;
            case 3010:
                if (resultCode == Activity.RESULT_OK) {
                    onTermsAccepted();
                }
                break;
            case 3020:
                if (resultCode == Activity.RESULT_OK) {
                    onInitializationCompleted();
                }
                break;
        }
    }

    /**
     * Starts the NAVER Glink SDK.
     *
     * @param context
     *      the {@link Context}
     */
    void startNaverSdk(Context context) {
        initNaverSdk(context);
    }

    /**
     * Stops the NAVER Glink SDK.
     *
     * @param context
     *      the {@link Context}
     */
    void stopNaverSdk(Context context) {
        // Any exception from Glink is swallowed, so stopping never fails the caller.
        try {
            Glink.stop(context);
            Glink.stopWidget(context);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Initializes the NAVER SDK.
     *
     * @param context
     *      the {@link Context}
     */
    private void initNaverSdk(final Context context) {
        // This requires game information to be stored in the session, which happens only after a
        // successful fetch.
        GetGameInformation.Data.NaverAuthValueObject naverAuthValueObject = getGameSession().getGameInfo().getNaver();

        // Glink starts only when the cafe id is non-zero and both client id and secret are
        // non-empty. Otherwise it is skipped silently.
        if (naverAuthValueObject == null || naverAuthValueObject.getCafeId() == 0 || TextUtils.isEmpty(naverAuthValueObject.getClientId()) || TextUtils.isEmpty(naverAuthValueObject.getClientSecret())) {
            return;
        }

        // NoClassDefFoundError is caught so the app keeps running without the Glink classes. Other
        // exceptions still propagate.
        try {
            // This is registered before init, so whenever the Glink SDK stops, its widget is
            // started.
            Glink.setOnSdkStoppedListener(new Glink.OnSdkStoppedListener() {
                @Override
                public void onSdkStopped() {
                    Glink.startWidget(context);
                }
            });

            Glink.init(context, naverAuthValueObject.getClientId(), naverAuthValueObject.getClientSecret(), naverAuthValueObject.getCafeId());
            Glink.startHome(context);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the application's permissions which are specified in the manifest.
     *
     * @param context
     *      the {@link Context}
     * @return
     *      the array of permission strings.
     */
    private String[] getPermissions(Context context) {
        String[] permissions;

        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in.
            permissions = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        List<String> finalPermissions = new ArrayList<>();
        for (String permission : permissions) {
            // Only platform permissions are kept. Custom or third-party permissions are never
            // checked.
            if (permission.startsWith("android.permission")) {
                finalPermissions.add(permission);
            }
        }

        // Null, not an empty array, signals that there is nothing to check.
        if (finalPermissions.size() == 0) {
            return null;
        }

        return finalPermissions.toArray(new String[0]);
    }

    /**
     * Check whether all the required permissions have been granted.
     *
     * @param permissions
     *      the array of permission strings. if not passed, all the required permissions are to be checked.
     */
    void checkPermissions(String... permissions) {
        if (getActivity() == null) {
            return;
        }

        // An empty argument list means every platform permission declared in the manifest is
        // checked.
        if (permissions.length == 0) {
            permissions = getPermissions(getActivity());
        }
        // With nothing to check, initialization goes straight on as if all permissions were
        // granted.
        if (permissions != null && permissions.length != 0) {
            // If the checker reports missing permissions, the flow stops here. onActivityResult
            // with request code 3000 and RESULT_OK is the other way to continue.
            if (!PermissionChecker.getInstance().checkPermissions(getActivity(), permissions)) {
                return;
            }
        }

        onPermissionsGranted();
    }

    /**
     * Starts to fetch the game information from the API server.
     */
    void fetchGameInformation() {
        if (getActivity() == null) {
            return;
        }

        GetGameInformation request = new GetGameInformation();
        request.execute(new Request.OnRequestListener<GetGameInformation>() {

            @Override
            public void onSuccess(GetGameInformation request) {
                handleSuccess(request);
            }
            @Override
            public void onFailure(GetGameInformation request) {
                handleError(request);
            }

            public void handleSuccess(GetGameInformation request) {
                if (getActivity() == null) {
                    return;
                }
                if (request.isSuccess()) {
                    // Save game information.
                    GetGameInformation.Data gameInfo = request.getData();
                    // Game information must be stored first: initFacebook reads the Facebook app
                    // id from the session, and initNaverSdk reads it later.
                    getGameSession().setGameInfo(gameInfo);
                    initFacebook();

                    // Save notice information.
                    NoticeManager.getInstance().setGlobalNotice(gameInfo.getGlobalNotice());
                    // Both notice lists are stored now, so showNoticesIfNeeded finds them once the
                    // terms step is done.
                    NoticeManager.getInstance().setGameNotice(gameInfo.getGameNotice());

                    // init fcm
                    initFcm(getActivity(), gameInfo.getFcmKey(), gameInfo.getFcmAppID());

                    // Move to the next step.
                    String termsOfService = gameInfo.getTermsOfService();
                    String privacyPolicy = gameInfo.getPrivacyPolicy();
                    // The result of initFcm is ignored. An FCM failure reports an error but does
                    // not stop the terms step.
                    if (!showTermsIfNeeded(getActivity(), termsOfService, privacyPolicy)) {
                        onTermsAccepted();
                    }
                } else {
                    // A server-side failure and a network failure end the same way: a dialog whose
                    // button exits the app.
                    LogUtil.forceDebug(TAG, "Server Error Code: " + request.getResult() + " / Message: " + request.getMessage());
                    DialogHelper.showNetworkErrorFinish(getActivity(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Exit the game.
                            AppUtil.exitApp(getActivity());
                        }
                    });
                }
            }

            public void handleError(GetGameInformation request) {
                if (getActivity() == null) {
                    return;
                }
                LogUtil.forceDebug(TAG, "Network Error Code: " + request.getResult() + " / Message: " + request.getMessage());
                DialogHelper.showNetworkErrorFinish(getActivity(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit the game.
                        AppUtil.exitApp(getActivity());
                    }
                });
            }
        });
    }

    private void initFacebook() {
        // Facebook is initialized only once per process. The application id must be set before
        // sdkInitialize.
        if (!FacebookSdk.isInitialized()) {
            if (getActivity() == null) {
                return;
            }

            FacebookSdk.setApplicationId(getGameSession().getGameInfo().getFacebookAppID());
            FacebookSdk.sdkInitialize(getActivity().getApplicationContext(), new FacebookSdk.InitializeCallback() {
                @Override
                public void onInitialized() {
                    FacebookSdk.setAutoLogAppEventsEnabled(true);
                }
            });

        }
    }

    /**
     * Shows the terms activity if needed.
     *
     * @param activity
     *      the {@link Activity}
     * @param termsOfService
     *      the latest terms of service
     * @param privacyPolicy
     *      the latest privacy policy
     *
     * @return
     *      true if the terms activity was started.
     */
    private boolean showTermsIfNeeded(Activity activity, String termsOfService, String privacyPolicy) {
        // Terms are skipped only when already accepted and both texts equal the stored ones. Any
        // change to either text shows the terms again.
        String currentTerms = preferenceStore().getTermsServiceUrl();
        String currentPolicy = preferenceStore().getPrivacyPolicyUrl();

        // If the new terms are the same as the old terms.
        if (preferenceStore().isAgreement() && termsOfService.equals(currentTerms) && privacyPolicy.equals(currentPolicy)) {
            return false;
        } else {
            // Returning true tells the caller not to continue; the next step has to come from the
            // terms screen.
            activity.startActivity(TermsActivity.createIntent(activity, termsOfService, privacyPolicy));
        }

        return true;
    }

    /**
     * Shows the notices if needed.
     *
     * @return
     *      true if the initialization should not go on from here.
     */
    private boolean showNoticesIfNeeded() {
        // Returning true without an activity stops the chain without completing initialization.
        if (getActivity() == null) {
            // Game activity is destroyed.
            return true;
        }

        if (NoticeManager.getInstance().hasNotice()) {
            LogUtil.forceInfo(TAG, "# show notices");
            // The result of showNotices decides whether the caller waits or completes
            // initialization at once.
            return NoticeManager.getInstance().show(getActivity());
        }

        return false;
    }

    private boolean initFcm(Activity activity, String apiKey, String appId) {
        // Both values come from the game information. If either is missing, error 11000 is
        // reported and FCM is skipped, but initialization continues.
        if (apiKey == null || apiKey.length() == 0 || appId == null || appId.length() == 0) {
            reportError(11000, "FCM api key or app id is null");
            return false;
        }

        FirebaseApp firebaseApp = null;
        try {
            // The default Firebase app is reused when it exists. getInstance throws when none is
            // initialized, and the catch then builds one from the server-provided key and app id.
            firebaseApp = FirebaseApp.getInstance();
        } catch (Exception ignored) {
            LogUtil.debug(TAG, "initFcm: " + apiKey + " / " + appId);
            firebaseApp = FirebaseApp.initializeApp(activity, new FirebaseOptions.Builder().setApiKey(apiKey).setApplicationId(appId).build());
        }
        if (firebaseApp == null) {
            return false;
        }

        FirebaseAnalytics.getInstance(activity).setAnalyticsCollectionEnabled(true);
        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance(firebaseApp);
        if (firebaseInstanceId == null) {
            reportError(11100, "FCM initialize fail");
            return false;
        }

        // The token arrives asynchronously, so it may be stored after onSdkReady has run. The
        // listener is tied to the activity and is dropped if that activity stops first.
        firebaseInstanceId.getInstanceId().addOnCompleteListener(activity, new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // A failed token request is only logged. Unlike a null result, it does not call
                // reportError.
                if (!task.isSuccessful()) {
                    LogUtil.forceError(TAG, "firebase init fail");
                    if (task.getException() != null) {
                        task.getException().printStackTrace();
                    }
                    return;
                }

                // Get FcmToken.
                final InstanceIdResult instanceIdResult = task.getResult();
                if (instanceIdResult == null) {
                    reportError(11300, "FCM ID result is null");
                } else {
                    LogUtil.forceInfo(TAG, "Received fcm token");
                    LogUtil.info(TAG, "Received fcm token =" + instanceIdResult.getToken());

                    getGameSession().setFcmToken(instanceIdResult.getToken());
                }
            }
        });
        return true;
    }
}
