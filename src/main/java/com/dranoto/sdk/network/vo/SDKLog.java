/*
 * Sends one log string to the SDK log endpoint and, via shouldAppendLanguage, asks for no language
 * to be appended.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

public class SDKLog extends PSRequest<SDKLog> {

	@Param
	private String log;

	public SDKLog(String log) {
		this.log = log;
	}

	@Override
	protected String getEndpoint() {
		return SDK_LOG;
	}

	@Override
	protected boolean shouldAppendLanguage() {
		return false;
	}
}
