/*
 * Builds a recovery request from a user token supplied by the caller, rather than taken from the
 * session config, plus the same optional device description as login. It returns a new token,
 * account id, state and reason in Data.
 */
package com.dranoto.sdk.network.vo;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

public class RequestRecover extends PSRequest<RequestRecover> {

	@Param
	private String user_token;

	@Param
	private RequestLogin.DeviceObject device;

	public RequestRecover(@NonNull String user_token) {
		this.user_token = user_token;

		// Set to null when the device has no push id, as in RequestLogin.
		this.device = new RequestLogin.DeviceObject();
		if(device.isInvalid()) {
			this.device = null;
		}
	}

	@Override
	protected boolean shouldBlock(Request.OnRequestListener<RequestRecover> listener) {
		// @NonNull does not rule out an empty string, so this check still fails the request with
		// 1220 when the token is empty.
		if(TextUtils.isEmpty(user_token)) {
			result = 1220;
			message = "Empty user_token, need login";
			listener.onFailure(this);

			return true;
		}

		return false;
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
		return REQUEST_RECOVER;
	}

	public static final class Data extends PSRequest.InvalidValueCheckClass {
		private String user_token;
		private String account_id;
		private String state;
		private String reason;

		public String getState() {
			return this.state;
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
}
