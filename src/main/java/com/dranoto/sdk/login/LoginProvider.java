/*
 * Runs the shared part of a social login. startLogin and restartLogin tell the callback a login is
 * starting and then hand off to the subclass's doLogin or doLoginBrowser. The subclass reports the
 * provider's user id and token through dispatchLogin. Unless the callback handles that itself, a
 * server login request follows, and the state it returns leads to success, a withdraw dialog with
 * optional recovery, a blocked error or a generic error. Every result goes through the one
 * replaceable callback and is dropped while it is null; release detaches the callback and cancels
 * the pending requests.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.RequestLogin;
import com.dranoto.sdk.network.vo.RequestRecover;
import com.dranoto.sdk.util.SdkHelper;

public abstract class LoginProvider extends SdkHelper {

    /**
     * Subclass entry point for a normal login; startLogin has already called onLoginStart, so this
     * method only needs to begin the provider flow.
     */
    abstract void doLogin(Activity activity);

    /**
     * Reached through restartLogin. Like startLogin, that calls onLoginStart first.
     */
    abstract void doLoginBrowser(Activity activity);

    abstract void doLogout(Activity activity);

    abstract boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data);

    private String providerName;
    private int loginType;
    /**
     * The only channel for results; setCallback replaces it when LoginManagerImpl reuses a cached
     * provider, and release sets it to null.
     */
    private Callback callback;

    /**
     * The pending server requests are kept here only so that release can cancel them.
     */
    private RequestLogin loginRequest;
    private RequestRecover recoverRequest;

    LoginProvider(int loginType, String providerName, Callback callback) {

        this.loginType    = loginType;
        this.providerName = providerName;
        this.callback     = callback;
    }

    void startLogin(Activity activity) {

        if (callback != null) {
            callback.onLoginStart();
        }
        doLogin(activity);
    }

    void restartLogin(Activity activity) {

        if (callback != null) {
            callback.onLoginStart();
        }
        doLoginBrowser(activity);
    }

    /**
     * Unlike the two start methods, logout sends no callback event here; the subclass decides what
     * it clears.
     */
    void startLogout(Activity activity) {

        doLogout(activity);
    }

    String getProviderName() {

        return providerName;
    }

    int getLoginType() {

        return loginType;
    }

    void setCallback(Callback callback) {

        this.callback = callback;
    }

    protected void dispatchLogin(String loginId, String loginToken) {

        // With no callback, nothing happens at all, not even the server request.
        if (callback == null) {
            return;
        }

        // the callback may handle the login itself; otherwise ask the server
        if (callback.onSnsLoginSuccess(loginId, loginToken)) {
            return;
        }

        requestLogin(loginId, loginToken);
    }

    /**
     * The field keeps only the newest request, and the identity checks in the listener stop an
     * older reply from clearing a newer one.
     */
    void requestLogin(String loginId, String loginToken) {

        loginRequest = new RequestLogin(getProviderName(), loginId, loginToken);
        loginRequest.execute(new Request.OnRequestListener<RequestLogin>() {
            @Override
            public void onSuccess(RequestLogin request) {

                if (loginRequest == request) {
                    loginRequest = null;
                }
                // Both a success result and a data body are needed; a success with no data takes
                // the retry branch below.
                if (request.isSuccess() && request.getData() != null) {
                    handleLoginResponse(request.getData().getState(), request.getData().getAccountId(),
                            request.getData().getUserToken(), request.getData().getReason(),
                            request.getData().isReturnable());
                } else {
                    // A refused login first logs out of the provider, using the manager's
                    // LoginActivity, and only then offers a retry with the server's result code
                    // and message.
                    startLogout(LoginManager.getInstance().getActivity());
                    if (callback == null) {
                        return;
                    }
                    callback.onLoginRetry(request.getResult(), request.getMessage());
                }
            }

            @Override
            public void onFailure(RequestLogin request) {

                if (loginRequest == request) {
                    loginRequest = null;
                }
                // A transport failure is reported as error 0 with no message, not as a retry.
                notifyError(0, null);
            }
        });
    }

    /**
     * The state string is compared case-insensitively, so "NORMAL" and "normal" both succeed. Note
     * that notifySuccess takes the token first and the id second.
     */
    void handleLoginResponse(String code, String loginId, String loginToken, String revokeKey, boolean supportWithdraw) {

        if ("normal".equalsIgnoreCase(code)) {
            notifySuccess(loginToken, loginId);
            
        } else if ("withdraw".equalsIgnoreCase(code)) {
            showWithdrawDialog(supportWithdraw, revokeKey, loginId);
            
        } else if ("blocked".equalsIgnoreCase(code)) {
            // The revokeKey from the response is what reaches onLoginError as the message.
            onBlocked(revokeKey);

        } else {

            // Any other state is reported as error 300 with the state itself as the message; for
            // example, "pending" gives onLoginError(300, "pending").
            notifyError(300, code);
        }
    }

    void showWithdrawDialog(boolean supportWithdraw, String revokeKey, final String userId) {

        DialogHelper.showWithdrawLoginDialog(LoginManager.getInstance().getActivity(),
                supportWithdraw, revokeKey, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only the positive button sends the recover request for userId; any other
                        // button reports error 400.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            recoverRequest = new RequestRecover(userId);
                            recoverRequest.execute(new Request.OnRequestListener<RequestRecover>() {
                                @Override
                                public void onSuccess(RequestRecover request) {

                                    if (recoverRequest == request) {
                                        recoverRequest = null;
                                    }
                                    if (request.isSuccess() && request.getData() != null) {
                                        // The recovery reply goes back through
                                        // handleLoginResponse, always with false for
                                        // supportWithdraw whatever the server sent.
                                        handleLoginResponse(request.getData().getState(), request.getData().getAccountId(),
                                                request.getData().getUserToken(), request.getData().getReason(), false);
                                    } else {
                                        // Unlike a refused login, a refused recovery does not log
                                        // out of the provider before offering the retry.
                                        if (callback == null) {
                                            return;
                                        }
                                        callback.onLoginRetry(request.getResult(), request.getMessage());
                                    }
                                }

                                @Override
                                public void onFailure(RequestRecover request) {

                                    if (recoverRequest == request) {
                                        recoverRequest = null;
                                    }
                                    notifyError(0, null);
                                }
                            });
                        } else {
                            notifyError(400, null);
                        }
                    }
                });
    }

    void onBlocked(String message) {

        if (callback == null) {
            return;
        }
        // Blocked accounts always report error 500.
        callback.onLoginError(500, message);
    }

    /**
     * Like the other notify helpers, this drops the event when no callback is attached.
     */
    protected void notifySuccess(String loginToken, String loginId) {

        if (callback == null) {
            return;
        }
        callback.onLoginSuccess(loginToken, loginId);
    }

    protected void notifyError(int errorCode, String errorMessage) {

        if (callback == null) {
            return;
        }
        callback.onLoginError(errorCode, errorMessage);
    }

    protected void notifyLoginReset() {

        if (callback == null) {
            return;
        }
        callback.onLoginReset();
    }

    protected void notifyLoginCancel() {

        if (callback == null) {
            return;
        }
        callback.onLoginCancel();
    }

    protected void clearLoginState() {

        // Delegates to the manager, which clears the user id and session token, stores NONE as the
        // login type and tells the game.
        LoginManager.getInstance().onLogout();
    }

    protected void release() {

        // The callback is cleared first, so a listener that still fires afterwards sends no notify
        // or retry events.
        this.callback = null;

        if (loginRequest != null) {
            loginRequest.cancelRequest();
            loginRequest = null;
        }

        if (recoverRequest != null) {
            recoverRequest.cancelRequest();
            recoverRequest = null;
        }
    }

    /**
     * Every method returns boolean, but in this class only onSnsLoginSuccess's result is read.
     * Returning true stops dispatchLogin before the server request. dispatchLogin passes loginId
     * and loginToken as its two arguments.
     */
    abstract static class Callback {

        abstract boolean onLoginStart();

        /**
         * Receives the token first and the id second, in the order notifySuccess passes them.
         */
        abstract boolean onLoginSuccess(String loginToken, String loginId);

        abstract boolean onLoginError(int errorCode, String errorMessage);

        abstract boolean onLoginReset();

        abstract boolean onSnsLoginSuccess(String userId, String gameUserId);

        abstract boolean onLoginRetry(int resultCode, String message);

        abstract boolean onLoginCancel();
    }
}
