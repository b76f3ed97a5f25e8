// Stand-in for the Naver login SDK: signs in the account its sign-in screen returns and keeps its token in the app's preferences.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The token store is the SharedPreferences file {@link #PREFS}. The profile API
 * ({@link #PROFILE_URL}) answers the stored token's account.
 */
public class OAuthLogin {

    public static final String PROFILE_URL = "https://openapi.naver.com/v1/nid/me";

    static final String PREFS = "naverlogin_stand_in";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_AT = "expires_at";
    /** Seconds an access token is valid for. */
    private static final long TOKEN_LIFETIME_S = 3600;

    private static final OAuthLogin instance = new OAuthLogin();

    private String clientId;
    private String clientSecret;
    private String clientName;
    private OAuthLoginHandler pendingHandler;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private String lastErrorDesc;

    public static OAuthLogin getInstance() {
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientName = clientName;
    }

    public OAuthLoginState getState(Context context) {
        return getAccessToken(context) == null ? OAuthLoginState.NEED_LOGIN : OAuthLoginState.OK;
    }

    /**
     * Starts the sign-in screen; the handler is told its outcome when it finishes.
     */
    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        pendingHandler = handler;
        activity.startActivity(new Intent(activity, StandInLoginActivity.class));
    }

    /**
     * The sign-in screen's result: stores a token for the account it carries, or keeps why it failed.
     */
    void onLoginScreenFinished(Context context, int resultCode, Intent data) {
        OAuthLoginHandler handler = pendingHandler;
        pendingHandler = null;
        if (handler == null) {
            return;
        }
        if (data != null && data.hasExtra(StandInLoginActivity.EXTRA_ERROR_CODE)) {
            lastErrorCode = OAuthErrorCode.fromCode(data.getStringExtra(StandInLoginActivity.EXTRA_ERROR_CODE));
            lastErrorDesc = data.getStringExtra(StandInLoginActivity.EXTRA_ERROR_DESC);
            handler.run(false);
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(StandInLoginActivity.EXTRA_ID)) {
            prefs(context).edit()
                    .putString(KEY_ACCOUNT_ID, data.getStringExtra(StandInLoginActivity.EXTRA_ID))
                    .putString(KEY_ACCESS_TOKEN, UUID.randomUUID().toString())
                    .putString(KEY_REFRESH_TOKEN, UUID.randomUUID().toString())
                    .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_S)
                    .commit();
            lastErrorCode = OAuthErrorCode.NONE;
            lastErrorDesc = null;
            handler.run(true);
        } else {
            lastErrorCode = OAuthErrorCode.CLIENT_USER_CANCEL;
            lastErrorDesc = "user cancelled";
            handler.run(false);
        }
    }

    public String getAccessToken(Context context) {
        return prefs(context).getString(KEY_ACCESS_TOKEN, null);
    }

    public String getRefreshToken(Context context) {
        return prefs(context).getString(KEY_REFRESH_TOKEN, null);
    }

    /**
     * @return when the access token expires, in seconds since the epoch (0 without a token).
     */
    public long getExpiresAt(Context context) {
        return prefs(context).getLong(KEY_EXPIRES_AT, 0);
    }

    public String getTokenType(Context context) {
        return getAccessToken(context) == null ? null : "bearer";
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    /**
     * Answers the profile API for the stored token; any other token fails authentication.
     *
     * @return the response body, or null for an API the stand-in does not know.
     */
    public String requestApi(Context context, String accessToken, String url) {
        if (!PROFILE_URL.equals(url)) {
            return null;
        }
        try {
            if (accessToken == null || !accessToken.equals(getAccessToken(context))) {
                return new JSONObject().put("resultcode", "024").put("message", "Authentication failed").toString();
            }
            return new JSONObject().put("resultcode", "00").put("message", "success")
                    .put("response", new JSONObject().put("id", prefs(context).getString(KEY_ACCOUNT_ID, null)))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes the stored token.
     */
    public boolean logoutAndDeleteToken(Context context) {
        return prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
