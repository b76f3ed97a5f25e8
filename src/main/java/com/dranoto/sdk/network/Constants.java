/*
 * Holds network settings: timeouts, logging switches, a retry count and, in URL, the host, base
 * path and endpoint paths that request classes join through getBaseUrl.
 */
package com.dranoto.sdk.network;

import com.dranoto.sdk.App;

public class Constants {

	/**
	 * One-way switch that makes getBaseUrl use the release host.
	 */
	public static void enableReleaseMode() {
		sReleaseMode = true;
	}

	private static boolean sReleaseMode = false;
	/**
	 * Milliseconds, i.e. 15 seconds for the read timeout and for the connect timeout.
	 */
	static final int READ_TIME_OUT = 15 * 1000;

	static final int TIME_OUT = 15 * 1000;

	static final boolean API_SUCCESS_LOG = true;
	static final boolean API_REQUEST_PROPERTY_LOG = true;

	protected static class URL {
		private static final String TEST_HOST = "https://test.sdk.example";
		private static final String RELEASE_HOST = "https://sdk.example";

		/**
		 * Evaluated when URL is initialized, so App.getInstance() must already be available when
		 * the first Request subclass loads.
		 */
		private static final String BASE_PATH = "/api/11/" + App.getInstance().getPackageName();

		/**
		 * The host is chosen on every call, so enableReleaseMode affects only URLs built
		 * afterwards.
		 */
		protected static String getBaseUrl() {
			// The setting "dranoto.api.host" points the SDK at another API host.
			return System.getProperty("dranoto.api.host", sReleaseMode ? RELEASE_HOST : TEST_HOST) + BASE_PATH;
		}

		protected static final String REQUEST_LOGIN = "/Login";

		protected static final String REQUEST_RECOVER = "/Recover";

		protected static final String WITHDRAW = "/withdraw";

		protected static final String UPDATE_PUSH_FLAG = "/UpdatePushFlag";

		protected static final String SDK_LOG = "/SDKLog";
		private static final String TRACKING_BASE = "/Tracking/";

		protected static final String IN_THE_CHANNEL = TRACKING_BASE + "InTheChannel";
		protected static final String LEAVE_CHANNEL = TRACKING_BASE + "LeaveChannel";
		protected static final String USER_DATA = TRACKING_BASE + "UserData";
		protected static final String BILLING_PAYLOAD = "/BillingPayload";
	}

	/**
	 * 요청 횟수
	 */
	static final int sReTryCount = 0;
}
