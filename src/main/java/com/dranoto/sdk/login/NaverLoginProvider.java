/*
 * Signs in with Naver OAuth. initOAuth takes the client settings from the game info and prepares
 * the shared OAuthLogin instance and a result handler. doLogin fetches the profile straight away
 * when a stored login is in the OK state, and otherwise asks the manager to show the login
 * selection. doLoginBrowser opens Naver's login screen, and on success its handler starts the same
 * profile fetch. UserInfoTask calls the profile API on a background thread, parses the reply on
 * the main thread and passes the user id and access token to dispatchLogin. Errors are reported as
 * code 100, except a user cancel.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;
import com.dranoto.sdk.App;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.util.LogUtil;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

final class NaverLoginProvider extends LoginProvider {

    private OAuthLogin oauthLogin;
    private OAuthLoginHandler loginHandler;

    NaverLoginProvider(Callback callback) {

        super(LoginManager.NAVER, LoginManager.NAVER_NAME, callback);
    }

    /**
     * Reads client settings from game info, so SDK init must come first. Missing settings report
     * 100, leave oauthLogin and loginHandler unchanged and return false, and the login stops.
     */
    private boolean initOAuth(Activity activity) {

        GetGameInformation.Data.NaverAuthValueObject naverInfo = getGameSession().getGameInfo().getNaver();
        String clientId = naverInfo.getClientId();
        String clientSecret = naverInfo.getClientSecret();
        String clientName = naverInfo.getClientName();
        if (clientId == null || clientSecret == null || clientName == null) {
            notifyError(100, "init fail.");
            return false;
        }
        // Shared singleton; it is initialised again on every login attempt, so changed settings
        // take effect.
        oauthLogin = OAuthLogin.getInstance();
        oauthLogin.init(activity, clientId, clientSecret, clientName);
        loginHandler = new LoginResultHandler(this, activity);
        return true;
    }

    @Override
    void doLogin(Activity activity) {

        if (!initOAuth(activity)) {
            return;
        }
        // A stored, valid login skips the login screen; any other state leaves the choice to the
        // user.
        if (OAuthLoginState.OK.equals(OAuthLogin.getInstance().getState(activity))) {
            new UserInfoTask().execute(this);
        } else {
            LoginManager.getInstance().showLoginSelect();
        }
    }

    @Override
    void doLoginBrowser(Activity activity) {

        if (!initOAuth(activity)) {
            return;
        }
        oauthLogin.startOauthLoginActivity(activity, loginHandler);
    }

    @Override
    void doLogout(Activity activity) {

        // The token deletion runs in the background and its result is not read; the SDK login
        // state is cleared at once without waiting for it.
        new LogoutTask().execute();
        clearLoginState();
    }

    @Override
    boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Naver results come through loginHandler, so this always returns false.
        return false;
    }

    private static final class LoginResultHandler extends OAuthLoginHandler {

        /**
         * The provider is held strongly and the activity weakly; if the activity is gone when the
         * result arrives, run returns and the callback gets no event.
         */
        private NaverLoginProvider provider;
        private WeakReference<Activity> activityRef;

        private LoginResultHandler(NaverLoginProvider provider, Activity activity) {

            this.provider = provider;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run(boolean success) {

            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (success) {
                provider.oauthLogin.getAccessToken(activity);
                provider.oauthLogin.getRefreshToken(activity);
                provider.oauthLogin.getExpiresAt(activity);
                provider.oauthLogin.getTokenType(activity);
                // The profile fetch runs in the background and then continues the login through
                // dispatchLogin.
                new UserInfoTask().execute(provider);
            } else {
                OAuthErrorCode errorCode = provider.oauthLogin.getLastErrorCode(activity);
                // A user cancel is reported as a cancel; any other error is reported as 100 with
                // the text "code / description".
                if (errorCode == OAuthErrorCode.CLIENT_USER_CANCEL) {
                    provider.notifyLoginCancel();
                } else {
                    String errorDesc = errorCode.getCode() + " / " + provider.oauthLogin.getLastErrorDesc(activity);
                    provider.notifyError(100, errorDesc);
                }
            }
        }
    }

    private static final class UserInfoTask extends AsyncTask<NaverLoginProvider, Void, String> {

        /**
         * Both fields are set in doInBackground and read in onPostExecute, which AsyncTask runs
         * afterwards on the main thread.
         */
        private NaverLoginProvider provider;
        private String accessToken;

        @Override
        protected String doInBackground(NaverLoginProvider... providers) {

            provider = providers[0];
            OAuthLogin oauthLogin = OAuthLogin.getInstance();
            LoginActivity activity = LoginManager.getInstance().getActivity();
            accessToken = oauthLogin.getAccessToken(activity);
            LogUtil.debug("NaverLoginHelper", "doInBackground");
            return oauthLogin.requestApi(activity, accessToken, "https://openapi.naver.com/v1/nid/me");
        }

        @Override
        protected void onPostExecute(String content) {

            LogUtil.debug("NaverLoginHelper", "onPostExecute: " + content);

            // A null reply from requestApi is reported as error 100.
            if (content == null) {
                provider.notifyError(100, "content is null");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(content);
                // A missing "message" or "response" key throws JSONException, which is reported as
                // error 100 with the raw reply.
                String message = jsonObject.getString("message");

                if (!"success".equals(message)) {
                    provider.notifyError(100, content);
                    return;
                }
                JSONObject response = jsonObject.getJSONObject("response");
                String userId = response.getString("id");
                // The Naver access token is used as the login token for the SDK server request.
                provider.dispatchLogin(userId, accessToken);

            } catch (JSONException e) {
                provider.notifyError(100, content);
                e.printStackTrace();
            }
        }
    }

    private static final class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            OAuthLogin oauthLogin = OAuthLogin.getInstance();
            // The application context is used, so the logout does not depend on an activity still
            // being alive.
            return oauthLogin.logoutAndDeleteToken(App.getInstance());
        }
    }
}
