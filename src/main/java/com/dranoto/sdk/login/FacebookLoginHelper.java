/*
 * Facebook implementation of LoginProvider. Both login entry points first run initFacebookSdk,
 * which initialises the Facebook SDK with the game's app ID if needed and registers the login
 * callback once. doLogin reuses a current, unexpired access token and otherwise starts the
 * read-permission login, while doLoginBrowser always starts it. Success on either path goes
 * through loadProfile, which asks the Graph API for the email and passes the user ID and email to
 * dispatchLogin.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.dranoto.sdk.util.LogUtil;

import java.util.Arrays;

import org.json.JSONObject;

final class FacebookLoginHelper extends LoginProvider {

	/**
	 * Created by the first initFacebookSdk call and kept afterwards, so the login callback is
	 * registered only once per helper.
	 */
	private CallbackManager callbackManager;

	FacebookLoginHelper(Callback callback) {
		super(LoginManager.FACE_BOOK, LoginManager.FACE_BOOK_NAME, callback);
	}

	/**
	 * Returns false, after reporting error 100, only when the SDK is not initialised and the game
	 * info has no app ID; callers must stop in that case.
	 */
	private boolean initFacebookSdk(Activity activity) {
		// Sdk 초기화
		if (! FacebookSdk.isInitialized()) {
			final String facebookAppId = getGameSession().getGameInfo().getFacebookAppID();
			if (facebookAppId == null) {
				notifyError(100, "init: app id is null");
				return false;
			}

			FacebookSdk.setIsDebugEnabled(true);
			FacebookSdk.setApplicationId(facebookAppId);
			FacebookSdk.sdkInitialize(activity.getApplicationContext());
		}

		// 콜백 초기화
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
			// The callback is registered on Facebook's shared LoginManager, so it receives results
			// of logins started from both doLogin and doLoginBrowser.
			com.facebook.login.LoginManager.getInstance().registerCallback(
					callbackManager,
					new FacebookCallback<LoginResult>() {

						@Override
						public void onSuccess(LoginResult loginResult) {
							loadProfile(loginResult.getAccessToken());
						}

						@Override
						public void onCancel() {
							LogUtil.forceDebug("FacebookLoginHelper", "onCancel");
							// A user cancel is reported as notifyLoginCancel, not notifyLoginReset.
							notifyLoginCancel();
						}

						@Override
						public void onError(FacebookException error) {
							LogUtil.forceDebug("FacebookLoginHelper", "onError: " + error.getMessage());
							notifyError(100, error.getMessage());
						}
					}
			);
		}
		return true;
	}

	// 로그인(페이스북에서 기존 로그인 되어있는 정보가 있는지 확인하고 있으면 사용, 없으면 브라우저 로그인으로 이동)
	@Override
	void doLogin(Activity activity) {
		if (! initFacebookSdk(activity)) {
			return;
		}

		final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// An expired token counts as not logged in.
		boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
		if (isLoggedIn) {
			LogUtil.forceDebug("FacebookLoginHelper", "login: already logged");
			loadProfile(accessToken);
		} else {
			// A reset is signalled before a fresh Facebook login starts.
			notifyLoginReset();

			// FB 로그인 적용
			com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));

		}
	}

	@Override
	void doLoginBrowser(Activity activity) {
		if (! initFacebookSdk(activity)) {
			return;
		}

		// Unlike doLogin, this ignores any current token and always opens the Facebook login; if
		// starting fails, the failure is only logged and nothing reaches the callback.
		try {
			com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
		} catch (Exception ex) {
			LogUtil.forceDebug("FacebookLoginHelper", "facebook start login problem");
			ex.printStackTrace();
		}
	}

	// 로그아웃
	@Override
	void doLogout(Activity activity) {
		// Logs out of Facebook before clearing this provider's own login state.
		com.facebook.login.LoginManager.getInstance().logOut();
		LogUtil.forceDebug("FacebookLoginHelper", "do logout");
		clearLoginState();
	}

	/**
	 * Only the email field is requested. The SNS ID comes from the token's user ID, not from the
	 * response, and optString yields an empty email when the response has none.
	 */
	private void loadProfile(final AccessToken accessToken) {
		LogUtil.forceDebug("FacebookLoginHelper", "loadProfile");
		final Bundle meParams = new Bundle();
		meParams.putString("fields", "email");
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				if (response.getError() == null) {
					dispatchLogin(accessToken.getUserId(), object.optString("email"));
				} else {
					notifyError(100, response.getError().getErrorMessage());
				}
			}
		});
		request.setParameters(meParams);
		request.executeAsync();
	}

	@Override
	boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		// callbackManager is set only by initFacebookSdk, so this depends on a login call having
		// run first.
		return callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
