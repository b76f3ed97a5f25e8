// Stand-in for the Facebook SDK's login manager: starts the sign-in screen and turns its result into a token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public class LoginManager {

    /** The request code the sign-in screen is started with. */
    public static final int REQUEST_CODE = 7100;

    /** How long a token made by a sign-in is valid. */
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Makes the callback manager hand the sign-in screen's result to the callback.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra(StandInLoginActivity.EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(StandInLoginActivity.EXTRA_ERROR)));
                } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(StandInLoginActivity.EXTRA_USER_ID)) {
                    AccessToken token = new AccessToken(UUID.randomUUID().toString(),
                            data.getStringExtra(StandInLoginActivity.EXTRA_USER_ID),
                            data.getStringExtra(StandInLoginActivity.EXTRA_EMAIL),
                            new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, StandInLoginActivity.class), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
