/*
 * Sends only the session token captured at construction and declares no reply data class.
 * shouldBlock reports failure code 1220 to the listener and returns true when that token is empty.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

public class LeaveChannel extends PSRequest<LeaveChannel> {

	@Param
	private String user_token;

	/**
	 * Read once, so a later login needs a new instance.
	 */
	public LeaveChannel() {
		this.user_token = getConfig().getSessionToken();
	}

	@Override
	protected boolean shouldBlock(Request.OnRequestListener<LeaveChannel> listener) {
		if(TextUtils.isEmpty(user_token)) {
			result = 1220;
			message = "Empty user_token, need login";
			listener.onFailure(this);

			return true;
		}

		return false;
	}


	@Override
	protected boolean isInvalidValue() {
		return false;
	}

	@Override
	public String getEndpoint() {
		return LEAVE_CHANNEL;
	}
}
