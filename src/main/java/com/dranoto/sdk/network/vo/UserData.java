/*
 * Sends the session token together with a JSON object parsed from the given string. The token is
 * read once and must not be empty, or shouldBlock fails the request with code 1220.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

import org.json.JSONObject;

/**
 * User Data
 */
public class UserData extends PSRequest<UserData> {

	@Param
	private String user_token;

	@Param
	private JSONObject data;

	public UserData(String data) {
		this.user_token = getConfig().getSessionToken();

		// A malformed string makes JSONObject throw its checked JSONException, which sneakyThrow
		// passes on unchanged, so the constructor throws it without declaring it.
		try {
			this.data = new JSONObject(data);
		} catch(Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	protected boolean shouldBlock(Request.OnRequestListener<UserData> listener) {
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
		return USER_DATA;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
