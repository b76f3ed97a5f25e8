// Stand-in for the sign-in API's sign-in screen. Its result Intent carries the account that signed in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

/**
 * The result Intent: {@link #EXTRA_ID} (with {@link #EXTRA_EMAIL}, {@link #EXTRA_DISPLAY_NAME}) is
 * the signed-in account; {@link #EXTRA_STATUS_CODE} (an int) fails the sign-in with that status;
 * an Intent with neither is a cancelled sign-in.
 */
public class StandInSignInActivity extends Activity {

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_STATUS_CODE = "status_code";
}
