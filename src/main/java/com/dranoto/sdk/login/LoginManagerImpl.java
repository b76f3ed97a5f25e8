package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.PangSdkDialog;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.Withdraw;
import com.dranoto.sdk.util.LogUtil;

import java.lang.ref.WeakReference;

/**
 * Keeps one provider per login type, and records the logged-in state in the game session and the
 * preference store.
 */
class LoginManagerImpl extends LoginManager {

    private WeakReference<LoginActivity> act;
    private SparseArray<LoginProvider> providers = new SparseArray<>();

    private LoginStateCallback stateCallback;

    @Override
    public void setLoginStateCallback(LoginStateCallback callback) {

        this.stateCallback = callback;
    }

    @Override
    public void login(Activity activity, int type) {

        // Login needs game info from SDK init. Without it the user sees a dialog and nothing
        // starts.
        if (getGameSession().getGameInfo() == null) {
            PangSdkDialog.showLocalizedDialog(activity, 0, R.string.dialog_need_init_first_msg, android.R.string.ok, 0, null);
            return;
        }
        // NONE means no provider and is ignored silently.
        if (type == NONE) {
            return;
        }
        Intent intent = LoginActivity.createIntent(activity, type);
        activity.startActivity(intent);
    }

    @Override
    public void logout(Activity activity) {

        // A stored type of NONE means no login is recorded, so there is nothing to log out.
        int loginType = preferenceStore().getLoginType();
        if (loginType == NONE) {
            return;
        }
        // Passing null replaces a cached provider's callback, so logout events reach no earlier
        // caller.
        getLoginProvider(loginType, null).startLogout(activity);
    }

    @Override
    public boolean isLogin() {

        // Logged-in state rests only on the session's login token.
        return getGameSession().getSessionToken() != null;
    }

    @Override
    public void withdraw(final Activity activity, final OnWithdrawCallback callback) {

        new Withdraw(false).execute(new Request.OnRequestListener<Withdraw>() {

            @Override
            public void onSuccess(Withdraw request) {

                // A refused withdraw reaches onError. If the game returns true from onWithdraw it
                // takes over; only false logs out here.
                if (!request.isSuccess()) {
                    callback.onError(request.getResult(), request.getMessage());
                } else if (!callback.onWithdraw()) {
                    logout(activity);
                }
            }

            @Override
            public void onFailure(Withdraw request) {

                callback.onError(request.getResult(), request.getMessage());
            }
        });
    }

    @Override
    LoginActivity getActivity() {

        // This is a weak reference, so it is null before setActivity or once the activity is
        // collected.
        return act == null ? null : act.get();
    }

    @Override
    void setActivity(LoginActivity activity) {

        this.act = new WeakReference<>(activity);
    }

    @Override
    void showLoginSelect() {

        LoginActivity activity = act == null ? null : act.get();
        if (activity != null) {
            activity.showLoginSelect();
        }
    }

    void setUserId(String userId) {

        getGameSession().setUserId(userId);
    }

    @Override
    int getLoginType() {

        return preferenceStore().getLoginType();
    }

    @Override
    LoginProvider getLoginProvider(int type, LoginProvider.Callback callback) {

        // A cached provider keeps its state and only its callback is replaced, so only the latest
        // caller's callback gets events. NONE and unknown types yield null; the null is stored,
        // but later lookups retry creation.
        LoginProvider provider = providers.get(type);
        if (provider == null) {
            switch (type) {
                case NONE:
                    provider = null;
                    break;
                case GOOGLE:
                    provider = new GoogleLoginHelper(callback);
                    break;
                case FACE_BOOK:
                    provider = new FacebookLoginHelper(callback);
                    break;
                case NAVER:
                    provider = new NaverLoginProvider(callback);
                    break;
                default:
                    provider = null;
            }
            providers.put(type, provider);
        } else {
            provider.setCallback(callback);
        }
        return provider;
    }

    @Override
    void onLoginSuccess(int loginType, String loginToken, String loginId) {

        // The session is updated and the type persisted before stateCallback hears of the login,
        // so it already sees the new state.
        setUserId(loginId);
        getGameSession().setSessionToken(loginToken);
        preferenceStore().setLoginType(loginType);
        if (stateCallback != null) {
            stateCallback.onLogin(loginId);
        }
    }

    @Override
    void onLogout() {

        setUserId(null);
        getGameSession().setSessionToken(null);
        // NONE is what logout() reads as not logged in.
        preferenceStore().setLoginType(NONE);
        if (stateCallback != null) {
            stateCallback.onLogout();
        }
    }

    @Override
    void onLoginError(String from, int code, String message) {

        // push error message to Sdk
        String logMessage = "login fail [" + from + ", " + message + "]";
        LogUtil.forceDebug("LoginManager", logMessage);
        PangSdk.getInstance().log(logMessage);

        // push error message to Game
        if (stateCallback != null) {
            stateCallback.onError(code, logMessage);
        }
    }
}
