/*
 * Entry point for the SDK's login features, holding the login type codes, the provider names and
 * the callback types. getInstance creates one LoginManagerImpl through the holder class on first
 * use and returns it on every call. The bodies in this class only return NONE, null or false, or
 * do nothing. LoginActivity uses the package-private hooks to register itself, obtain providers
 * and report results.
 */
package com.dranoto.sdk.login;

import android.app.Activity;

import com.dranoto.sdk.util.SdkHelper;

public class LoginManager extends SdkHelper {

	public interface OnWithdrawCallback {
		boolean onWithdraw();
		void onError(int errorCode, String msg);
	}

	public static abstract class LoginStateCallback {
		public abstract void onLogin(String pangUserKey);
		public abstract void onLogout();
		public abstract void onError(int errorCode, String msg);
	}

	/**
	 * NONE means no stored login; LoginActivity shows the provider chooser when getLoginType
	 * returns it.
	 */
	public static final int NONE = 0;
	public static final int GOOGLE = 1;
	public static final int FACE_BOOK = 2;
	public static final int NAVER = 4;

	public static final String GOOGLE_NAME = "google";
	public static final String FACE_BOOK_NAME = "facebook";
	public static final String NAVER_NAME = "naver";
	public static final String GUEST_NAME = "guest";

	private static class InstanceHolder {
		/**
		 * The holder class is initialised only on the first getInstance call, so the instance is
		 * created once and not before it is needed.
		 */
		private static final LoginManager instance = new LoginManagerImpl();
	}

	public static LoginManager getInstance() {
		return InstanceHolder.instance;
	}

	protected LoginManager() {

	}

	public void setLoginStateCallback(LoginStateCallback loginStateCallback) {

	}

	public void login(Activity activity, int loginType) {

	}

	public void logout(Activity activity) {

	}

	public boolean isLogin() {
		return false;
	}

	public void withdraw(Activity activity, OnWithdrawCallback callback) {

	}

	// SDK ------------------------------------------------------------------------------------------

	LoginActivity getActivity() {
		return null;
	}

	/**
	 * LoginActivity calls this at the start of onCreate, before it reads the intent.
	 */
	void setActivity(LoginActivity loginActivity) {

	}

	void showLoginSelect() {

	}

	void clearActivity() {

	}

	int getLoginType() {
		return NONE;
	}

	/**
	 * LoginActivity calls this for the stored type and again on each chooser click, always passing
	 * its one shared callback.
	 */
	LoginProvider getLoginProvider(int loginType, LoginProvider.Callback callback) {
		return null;
	}

	void onLoginSuccess(int loginType, String pangUserKey, String userName) {

	}

	void onLogout() {

	}

	/**
	 * Receives the provider name, not the type code, on each error and on each dismissed retry
	 * message.
	 */
	void onLoginError(String provider, int errorCode, String msg) {

	}
}
