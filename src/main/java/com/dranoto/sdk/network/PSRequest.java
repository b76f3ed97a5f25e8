/*
 * Base class for the SDK's JSON POST requests. Each subclass names an endpoint, and getUrl joins
 * it to the base URL with a language query. Every instance copies a default header map that is
 * filled once, and execute logs those headers with the API key masked before handing the request
 * to API.executeRequest. Once the response has been mapped onto result and message,
 * onResultReceived sets success and may turn the request into a failure, which leads to onFailure.
 */
package com.dranoto.sdk.network;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.util.LogUtil;
import com.dranoto.sdk.util.SdkHelper;

import java.lang.reflect.ParameterizedType;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public abstract class PSRequest<T  extends Request> extends Request {

	private static final int SUCCESS_CODE = 1;
	private static final String TAG = "PSRequest";
	
	/**
	 * Stays -1 when the response has no "result" key, because missing keys leave fields untouched.
	 */
	protected int result = -1;
	protected String message;
	protected boolean success;

	private static volatile Map<String, String> sRequestPropertyMap = new HashMap<String, String>();
	
	static {
		sRequestPropertyMap.put("Content-Type", "application/json; charset=utf-8");
		// The key is read once, when the class is initialized, and this class never updates the
		// map, so the session needs its token before the first PSRequest loads.
		sRequestPropertyMap.put("X-API-KEY", API.getApiKey());
		sRequestPropertyMap.put("SDK-BUILD-VERSION", "0.2.7");
	}

	protected PSRequest() {
		// setRequestProperties copies the map, so each request owns its headers.
		setRequestProperties(sRequestPropertyMap);
	}

	protected SdkHelper.GameSession getConfig() {
		return API.getConfig();
	}

	protected abstract String getEndpoint();

	@Override
	public final String getUrl() {
		final String url = getBaseUrl() + getEndpoint();

		// E.g. endpoint "/Login" gives the base URL + "/Login?language=<lang>"; "?" is always
		// added, so endpoints that already carry a query should turn this off.
		return shouldAppendLanguage() ? appendLanguage(url) : url;
	}

	protected boolean shouldAppendLanguage() {
		return true;
	}

	private static String appendLanguage(String url) {
		return url + "?language="+ PangSdk.getInstance().getLanguage();
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public int getResult() {
		return result;
	}

	@Override
	protected void onResultReceived() {

		if (enableMapping) {
			success = result == SUCCESS_CODE;
			// && binds tighter than ||. A result of 1 with isInvalidValue() true fails, and so
			// does any other result with a null message. Clearing HTTP success makes onPostExecute
			// call onFailure.
			if(success && isInvalidValue() || result != SUCCESS_CODE && hasNull(message) ) {
				setHttpSuccess(false);
				success = false;
				LogUtil.debug(TAG, getUrl() + "\nㄴ ### INVALID VALUE ### " + result + " / " + message + "\n" + resultString);
				return;
			}
		} else {
			// Without mapping, success just mirrors the HTTP 200 outcome, and result stays -1.
			success = isHTTPSuccess;
		}

		LogUtil.debug(TAG, getUrl() + "\nㄴ" + result + " / \n" +  resultString);

	}

	@Override
	protected void onResponseError(String errmessage) {
		try {
			// Messages are URL-decoded before logging; malformed % sequences throw and are caught
			// here.
			LogUtil.debug(TAG, URLDecoder.decode(errmessage, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true at the first null and logs its index; no arguments gives false.
	 */
	public static boolean hasNull(Object... param) {
		for (int i = 0; i < param.length; i++) {
			if (param[i] == null) {
				LogUtil.debug(TAG, "hasNull: index=" + i);
				return true;
			}
		}

		return false;
	}


	protected boolean isInvalidValue() {
		return false;
	}

	/**
	 * Returning true makes execute send nothing and call no listener method.
	 */
	protected boolean shouldBlock(OnRequestListener<T> listener) { return false; }

	public void execute(Request.OnRequestListener<T> listener) {
		if(shouldBlock(listener)) {
			return;
		}

		if (sRequestPropertyMap == null || sRequestPropertyMap.size() == 0) {
			LogUtil.debug(TAG, "# header empty! ");

		} else {
			// The log tag is the type argument of the direct generic superclass, so the subclass
			// must extend PSRequest with a concrete class argument or this cast fails.
			final String className = ((Class<?>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]).getName();
			for(String key : sRequestPropertyMap.keySet()) {
				// API 키 값은 로그에 남기지 않음.
				String value = "X-API-KEY".equals(key) ? "***" : sRequestPropertyMap.get(key);
				LogUtil.debug(className, "header: " + key + "=" + value);
			}
		}

		// The cast relies on each subclass passing its own type as T.
		API.executeRequest((T) this, listener);
	}

	public static abstract class InvalidValueCheckClass extends SdkHelper {

	}
}
