// Stand-in for the sign-in API's entry point: reads the sign-in screen's result and remembers the last signed-in account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    /** The account of the last successful sign-in, kept in memory until sign-out. */
    static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /**
     * @return a completed task: the account the result Intent carries, or a failure with its
     *      status (SIGN_IN_CANCELLED when it carries no account).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(StandInSignInActivity.EXTRA_STATUS_CODE)) {
            return Task.failed(new ApiException(data.getIntExtra(StandInSignInActivity.EXTRA_STATUS_CODE, 0), "sign-in failed"));
        }
        if (data == null || !data.hasExtra(StandInSignInActivity.EXTRA_ID)) {
            return Task.failed(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "sign-in cancelled"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(StandInSignInActivity.EXTRA_ID),
                data.getStringExtra(StandInSignInActivity.EXTRA_EMAIL),
                data.getStringExtra(StandInSignInActivity.EXTRA_DISPLAY_NAME));
        lastSignedInAccount = account;
        return Task.completed(account);
    }
}
