// Stand-in for the sign-in API's status codes.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {

    /** No account is signed in. */
    public static final int SIGN_IN_REQUIRED = 4;
    /** The user left the sign-in screen without an account. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }
}
