/*
 * Sends the daytime and nighttime push flags along with the session token, which is read once when
 * the object is built; shouldBlock fails the request before sending when there is no token.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

/**
 * Sends the user's daytime and nighttime push flags.
 */
public class UpdatePushFlag extends PSRequest<UpdatePushFlag> {

	@Param
	private String user_token;

	@Param
	private boolean push_allow_daytime;

	@Param
	private boolean push_allow_nighttime;

	public UpdatePushFlag(boolean daytime, boolean nighttime) {
		this.user_token = getConfig().getSessionToken();
		this.push_allow_daytime = daytime;
		this.push_allow_nighttime = nighttime;
	}

	@Override
	protected boolean shouldBlock(Request.OnRequestListener<UpdatePushFlag> listener) {
		// A null or empty token calls the listener's onFailure with result 1220, and returning
		// true blocks the request.
		if(TextUtils.isEmpty(user_token)) {
			result = 1220;
			message = "Empty user_token, need login";
			listener.onFailure(this);

			return true;
		}

		return false;
	}

	@Override
	public String getEndpoint() {
		return UPDATE_PUSH_FLAG;
	}
}
