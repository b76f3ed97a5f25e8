/*
 * Builds a billing request from a market, a product id and a JSON payload, plus the session token
 * read once at construction. shouldBlock stops the call with failure code 1220 when that token is
 * empty, and getData exposes the billing token from the Data reply.
 */
package com.dranoto.sdk.network.vo;

import android.text.TextUtils;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Param;

import org.json.JSONObject;

public class BillingPayload extends PSRequest<BillingPayload> {

	@Param
	private String user_token;

	@Param
	private String market;

	@Param
	private String productID;

	@Param
	private JSONObject payload;
	/**
	 * The token is read only here, so a login that happens after construction is not picked up by
	 * this instance.
	 */
	public BillingPayload(String market, String productId, JSONObject payload) {
		this.user_token = getConfig().getSessionToken();

		this.market = market;
		this.productID = productId;
		this.payload = payload;
	}

	@Override
	protected boolean shouldBlock(Request.OnRequestListener<BillingPayload> listener) {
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
		return BILLING_PAYLOAD;
	}

	public static final class Data extends PSRequest.InvalidValueCheckClass {
		private String billing_token;

		public String getBillingToken() {
			return this.billing_token;
		}
	}
}
