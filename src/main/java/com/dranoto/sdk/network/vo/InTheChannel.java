/*
 * Sends the session token and a channel name, and gets back nextsec in Data. The request is
 * refused with code 1220 when the token, read once in the constructor, is empty.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

public class InTheChannel extends PSRequest<InTheChannel> {

	@Param
	private String user_token;

	@Param
	private String channel;

	public InTheChannel(String channel) {
		this.user_token = getConfig().getSessionToken();

		this.channel = channel;
	}

	/**
	 * Only the channel can change after construction; the token stays as it was captured.
	 */
	public void setChannel(String channel) {
		this.channel = channel;
	}

	@Override
	protected boolean shouldBlock(Request.OnRequestListener<InTheChannel> listener) {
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
		return IN_THE_CHANNEL;
	}

	public static final class Data extends PSRequest.InvalidValueCheckClass {
		/**
		 * An int, so 0 if never set.
		 */
		private int nextsec;

		public int getNextsec() {
			return this.nextsec;
		}
	}
}
