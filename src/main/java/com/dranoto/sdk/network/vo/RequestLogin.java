/*
 * Builds a login request from a platform, a platform id, an email and an optional device
 * description. Unlike the token-based requests, it has no shouldBlock override and sends no
 * session token. The reply Data holds the new user token, account id, state, a returnable flag and
 * a reason. DeviceObject is reused by RequestRecover.
 */
package com.dranoto.sdk.network.vo;

import android.os.Build;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

public class RequestLogin extends PSRequest<RequestLogin> {

	@Param
	private String platform;

	@Param
	private String platformID;

	@Param
	private String email;

	@Param
	private DeviceObject device;

	public RequestLogin(String platform, String platformID, String email) {
		this.platform = platform;
		this.platformID = platformID;
		this.email = email;

		// When the device has no push id, the whole device part is dropped, leaving device null.
		this.device = new DeviceObject();
		if(device.isInvalid()) {
			this.device = null;
		}
}

	private Data data;

	public Data getData() {
		return data;
	}

	@Override
	protected boolean isInvalidValue() {
		return false;
	}

	@Override
	public String getEndpoint() {
		return REQUEST_LOGIN;
	}

	public static final class Data extends PSRequest.InvalidValueCheckClass {
		private String user_token;
		private String account_id;
		private String state;
		private boolean returnable;
		private String reason;

		public String getState() {
			return this.state;
		}

		public boolean isReturnable() {
			return this.returnable;
		}

		public String getReason() {
			return this.reason;
		}

		public String getUserToken() {
			return this.user_token;
		}
		public String getAccountId() {
			return this.account_id;
		}
	}

	static final class DeviceObject extends InvalidValueCheckClass {
		@Param
		private String os;
		@Param
		private String sdk;
		@Param
		private String manufacturer;
		@Param
		private String model;
		@Param
		private String push_os;
		@Param
		private String push_id;
		@Param
		private boolean push_allow_daytime;
		@Param
		private boolean push_allow_nighttime;

		/**
		 * Filled from the OS build info, the game session's push token and the two push preference
		 * flags as they are at the moment of construction.
		 */
		public DeviceObject() {
			this.os = "android";
			this.sdk = String.valueOf(Build.VERSION.SDK_INT);
			this.manufacturer = Build.MANUFACTURER;
			this.model = Build.MODEL;
			this.push_os = "android";
			this.push_id = getGameSession().getFcmToken();
			this.push_allow_daytime = preferenceStore().isPushReceive();
			this.push_allow_nighttime = preferenceStore().isPushReceiveNight();
		}

		/**
		 * Reports invalid only when PSRequest.hasNull flags push_id; none of the other fields are
		 * checked.
		 */
		public boolean isInvalid() {
			return PSRequest.hasNull(push_id);
		}
	}
}
