/*
 * Runs the SDK's login screen and reports the outcome to LoginManager. onCreate registers the
 * activity with LoginManager and builds one LoginProvider.Callback that drives the UI. If no login
 * type is stored, it shows the provider chooser; otherwise it starts the stored provider at once.
 * Each chooser button swaps loginHelper to the Google, Facebook or Naver provider and restarts its
 * login, and activity results are offered to that provider first. Success, error and retry paths
 * report to LoginManager, and onDestroy releases the last provider used.
 */
package com.dranoto.sdk.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.PangSdkActivity;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.util.LogUtil;
import com.dranoto.sdk.view.LoadingDialog;
import com.dranoto.sdk.view.LoginSelectView;

public class LoginActivity extends PangSdkActivity {

	private LoadingDialog loadingDialog;
	private View loginSelectLayout;
	private LoginSelectView loginSelect;

	/**
	 * Provider of the current attempt, null until one is started or chosen; each chooser click
	 * replaces it, so callbacks read type and name from the latest provider.
	 */
	private LoginProvider loginHelper;
	private LoginProvider.Callback loginCallback;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoginManager.getInstance().setActivity(this);

		final Intent intent = getIntent();
		if (intent == null) {
			LogUtil.forceDebug("LoginActivity", "onCreate: intent is null");
			finish();
			return;
		}

		setContentView(R.layout.act_login);
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loginSelectLayout = findViewById(R.id.loginSelectLayout);
		loginSelect = (LoginSelectView) findViewById(R.id.loginSelect);

		loginCallback = new LoginProvider.Callback() {

			@Override
			boolean onLoginStart() {
				// The chooser stays disabled during the attempt; Facebook skips the loading
				// dialog, while the other providers show it.
				loginSelect.setEnabled(false);
				if (loginHelper != null && loginHelper.getLoginType() == LoginManager.FACE_BOOK) {
					return false;
				}
				showLoadingDialog();
				return false;
			}

			@Override
			boolean onLoginSuccess(String pangUserKey, String userName) {
				// Reports the result with the current provider's type and closes the activity.
				LoginManager.getInstance().onLoginSuccess(loginHelper.getLoginType(), pangUserKey, userName);
				finish();
				return false;
			}

			@Override
			boolean onSnsLoginSuccess(String snsId, String snsEmailOrName) {
				// The dialog stays up after the SNS step; this callback only logs the provider, ID
				// and email and does not finish the activity.
				showLoadingDialog();
				LogUtil.debug("LoginActivity", "onLogin: type=" + loginHelper.getProviderName()
						+ " / id=" + snsId + " / email=" + snsEmailOrName);
				LogUtil.forceDebug("LoginActivity", "onLogin: type=" + loginHelper.getProviderName());

				PangSdk.getInstance().log("SNS login success [platform=" + loginHelper.getProviderName()
						+ ", id=" + snsId + ", email=" + snsEmailOrName + "]");
				return false;
			}

			@Override
			boolean onLoginReset() {
				// Clears the stored login type, session token and user ID so a stale session is
				// not reused.
				preferenceStore().setLoginType(LoginManager.NONE);
				getGameSession().setSessionToken(null);
				getGameSession().setUserId(null);
				return false;
			}

			@Override
			boolean onLoginCancel() {
				// Re-enables the chooser and hides the dialog so the user can pick again; the
				// activity stays open.
				loginSelect.setEnabled(true);
				hideLoadingDialog();
				LogUtil.forceDebug("LoginActivity", "onCancel: login");
				PangSdk.getInstance().log("로그인 취소 " + loginHelper.getProviderName());
				return false;
			}

			@Override
			boolean onLoginError(final int errorCode, final String msg) {
				hideLoadingDialog();
				final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};
				// Codes 0, 100, 300 and 500 show a dialog whose button finishes the activity, and
				// 400 finishes at once. Any other code shows nothing and leaves the activity open.
				switch (errorCode) {
					case 0:
						DialogHelper.showNetworkError(LoginActivity.this, finishListener);
						break;
					case 100:
					case 300:
						DialogHelper.showMessage(LoginActivity.this,
								getString(R.string.dialog_login_error_msg), // 로그인 실패
								finishListener
						);
						break;
					case 400:
						finish();
						break;
					case 500:
						DialogHelper.showMessage(LoginActivity.this, msg, finishListener);
						break;
				}

				// 자동로그인 이전 정보 초기화
				if (errorCode != 0) {
					preferenceStore().setLoginType(LoginManager.NONE);
					getGameSession().setSessionToken(null);
					getGameSession().setUserId(null);
				}

				// LoginManager hears of every error here, including codes that leave the activity
				// open.
				LoginManager.getInstance().onLoginError(loginHelper.getProviderName(), errorCode, msg);
				return false;
			}

			@Override
			boolean onLoginRetry(final int errorCode, final String msg) {
				// Unlike onLoginError, LoginManager is told only after the user dismisses the
				// message, and the stored session is left untouched.
				DialogHelper.showMessage(LoginActivity.this, msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginManager.getInstance().onLoginError(loginHelper.getProviderName(), errorCode, msg);
						finish();
					}
				});
				return false;
			}
		};

		// A stored login type skips the chooser and calls startLogin on that provider; NONE shows
		// the chooser instead.
		final int loginType = LoginManager.getInstance().getLoginType();
		if (loginType == LoginManager.NONE) {
			showLoginSelect();
		} else {
			showLoadingDialog();
			loginHelper = LoginManager.getInstance().getLoginProvider(loginType, loginCallback);
			loginHelper.startLogin(LoginActivity.this);
		}
	}

	// Loading -------------------------------------------------------------------------------------

	void showLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.showLoading(this);
	}

	void hideLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.hideLoading();
		}
	}

	// LoginSelect ---------------------------------------------------------------------------------

	void showLoginSelect() {
		// The extra_login_type value set by createIntent decides which buttons setButtons shows; a
		// missing extra passes NONE.
		loginSelectLayout.setVisibility(View.VISIBLE);
		loginSelect.setEnabled(true);
		final Intent intent = getIntent();
		final int loginType = intent.getIntExtra("extra_login_type", LoginManager.NONE);
		loginSelect.setButtons(loginType);
		loginSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int id = v.getId();
				if (id == R.id.loginGoogle) {
					startGoogleLogin();
				} else if (id == R.id.loginFaceBook) {
					startFacebookLogin();
				} else if (id == R.id.loginNaver) {
					startNaverLogin();
				}
			}
		});
		hideLoadingDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Starts from createResultIntent and adds the target class and extras; extra_login_type is the
	 * one showLoginSelect reads.
	 */
	static Intent createIntent(Activity activity, int loginType) {
		return createResultIntent(activity)
				.setClass(activity, LoginActivity.class)
				.putExtra("extra_process", 0)
				.putExtra("extra_login_type", loginType);
	}




	// Login Provider ------------------------------------------------------------------------------

	private void startGoogleLogin() {
		// Fetches the Google provider wired to the shared callback and restarts its login; later
		// callbacks and results then go to it.
		loginHelper = LoginManager.getInstance().getLoginProvider(LoginManager.GOOGLE, loginCallback);
		loginHelper.restartLogin(LoginActivity.this);
	}

	private void startFacebookLogin() {
		loginHelper = LoginManager.getInstance().getLoginProvider(LoginManager.FACE_BOOK, loginCallback);
		loginHelper.restartLogin(LoginActivity.this);
	}

	private void startNaverLogin() {
		loginHelper = LoginManager.getInstance().getLoginProvider(LoginManager.NAVER, loginCallback);
		loginHelper.restartLogin(LoginActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		// The current provider gets the first chance at each result; only results it does not
		// claim reach the superclass, and with no provider chosen, all of them do.
		if (loginHelper != null && loginHelper.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected int getRequestCode() {
		return 3030;
	}

	// Lifecycle -----------------------------------------------------------------------------------

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the last provider assigned to loginHelper is released.
		if (loginHelper != null) {
			loginHelper.release();
		}
	}
}
