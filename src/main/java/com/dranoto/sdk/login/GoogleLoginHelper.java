/*
 * Google Sign-In implementation of LoginProvider. Every entry point first makes sure the shared
 * GoogleSignInClient exists and requests the email. doLogin tries a silent sign-in and dispatches
 * the account ID and email on success, whether the task is already finished or completes later. On
 * failure it falls back to doLoginBrowser, which opens the sign-in activity with request code
 * 9001. onActivityResult claims only that code and turns the returned intent into a login, a
 * cancel or error 100.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dranoto.sdk.util.LogUtil;

final class GoogleLoginHelper extends LoginProvider {

	/**
	 * Built once by initSignInClient from the first context given, then reused for sign-in and
	 * sign-out.
	 */
	private GoogleSignInClient googleSignInClient;

	GoogleLoginHelper(Callback callback) {
		super(LoginManager.GOOGLE, LoginManager.GOOGLE_NAME, callback);
	}

	private void initSignInClient(Context context) {
		if (googleSignInClient == null) {
			googleSignInClient = GoogleSignIn.getClient(context,
					new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
							.requestEmail()
							.build());
		}
	}

	// 로그인(사용 가능한 구글 로그인 정보가 있는 경우 바로 로그인 처리, 정보가 없으면 브라우저 로그인으로 이동)
	@Override
	void doLogin(final Activity activity) {
		initSignInClient(activity);

		// The silent sign-in task may already be finished; a successful one is read at once, and
		// otherwise the listener handles both the pending and the failed case.
		final Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();
		if (task.isSuccessful()) {
			final GoogleSignInAccount account = task.getResult();
			if (account != null) {
				dispatchLogin(account.getId(), account.getEmail());
			} else {
				doLoginBrowser(activity);
			}
		} else {
			task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
				@Override
				public void onComplete(@NonNull Task<GoogleSignInAccount> t) {
					// Any failure or null account falls through to the interactive sign-in.
					try {
						final GoogleSignInAccount account = t.getResult(ApiException.class);
						if (account != null) {
							dispatchLogin(account.getId(), account.getEmail());
							return;
						}
					} catch (Throwable ignored) {}
					doLoginBrowser(activity);
				}
			});
		}
	}

	// 구글 로그인 창 띄움
	@Override
	void doLoginBrowser(Activity activity) {
		initSignInClient(activity);
		// 9001 is the request code that onActivityResult checks for.
		activity.startActivityForResult(googleSignInClient.getSignInIntent(), 9001);
	}

	// 로그아웃
	@Override
	void doLogout(final Activity activity) {
		LogUtil.forceDebug("GoogleLoginHelper", "do logout");
		initSignInClient(activity);
		// Sign-out finishes asynchronously and its result is only logged, while the local login
		// state is cleared at once without waiting.
		googleSignInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				LogUtil.forceDebug("GoogleLoginHelper", "onComplete: logout");
			}
		});
		clearLoginState();
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result carrying 9001 returns true, even on error, so LoginActivity does not pass
		// it on; other codes return false.
		if (requestCode == 9001) {
			// Cancel with no data, or a SIGN_IN_CANCELLED status below, is reported as
			// notifyLoginCancel rather than an error.
			if (resultCode == Activity.RESULT_CANCELED && data == null) { // 로그인 취소
				notifyLoginCancel();
				return true;
			}

			try {
				GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
						.getResult(ApiException.class);
				LogUtil.debug("GoogleLoginHelper", "onActivityResult: "
						+ account.getDisplayName() + " / " + account.getEmail() + " / " + account.getId());
				dispatchLogin(account.getId(), account.getEmail());
			} catch (Exception e) {
				ApiException apiException = null;
				if (e instanceof ApiException) {
					apiException = (ApiException) e;
					if (apiException.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
						LogUtil.forceDebug("GoogleLoginHelper", "google login user cancel");
						notifyLoginCancel();
						return true;
					}
				}
				// An ApiException reports its localized message; any other exception reports
				// e.toString(), and both become error 100.
				final String localizedMessage = apiException == null ? e.toString() : apiException.getLocalizedMessage();
				LogUtil.forceWarn("GoogleLoginHelper", localizedMessage);
				LogUtil.warn("GoogleLoginHelper", localizedMessage);
				notifyError(100, localizedMessage);
			}
			return true;
		}
		return false;
	}
}
