// Stand-in for the Facebook SDK's sign-in screen. Its result Intent carries the account that signed in.
package com.facebook.login;

import android.app.Activity;

/**
 * Started for result with {@link LoginManager#REQUEST_CODE}. The result it finishes with:
 * RESULT_OK with {@link #EXTRA_USER_ID} (and {@link #EXTRA_EMAIL}) signs that account in,
 * {@link #EXTRA_ERROR} (a message) fails the sign-in, anything else cancels it.
 */
public class StandInLoginActivity extends Activity {

    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ERROR = "error";
}
