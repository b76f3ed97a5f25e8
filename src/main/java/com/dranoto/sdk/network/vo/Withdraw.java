/*
 * Requests withdrawal of the account named by the session token and passes the immediately flag
 * through unchanged; shouldBlock stops the request locally when there is no token.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

/**
 * Withdraws the logged-in user's account.
 */
public class Withdraw extends PSRequest<Withdraw> {

	@Param
	private String user_token;

	@Param
	private boolean immediately;

	public Withdraw(boolean immediately) {
		// The token is read once, at construction.
		this.user_token = getConfig().getSessionToken();
		this.immediately = immediately;
	}

	@Override
	protected boolean shouldBlock(Request.OnRequestListener<Withdraw> listener) {
		// A token that was null or empty at construction reports failure 1220 to the listener, and
		// returning true blocks the request.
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
		return WITHDRAW;
	}
}
