package com.dranoto.sdk.network;

import android.os.AsyncTask;

import com.dranoto.sdk.network.annotations.IgnoreMapping;

import java.util.HashMap;
import java.util.Map;

/**
 * Extending Constants.URL gives subclasses getBaseUrl and the endpoint constants.
 */
public abstract class Request extends Constants.URL {
	/** Constant: Method of POST. */
	protected static String POST = "POST";
	/** Constant: Method of GET. */
	protected static String GET = "GET";
	/** response code */
	@IgnoreMapping 
	int responseCode = -1;
	
	/** 인터페이스: 요청에 대한 callback을 사용하기 위한 인터페이스. */
	public interface OnRequestListener<T extends Request> {
		/**
		 * 서비스 callback을 위한 메소드.
		 * @param request - 요청
		 */
		void onSuccess(T request);
		
		/**
		 * 요청 실패 시, callback을 위한 메소드.
		 * @param request - 실패한 요청 
		 */
		void onFailure(T request);		
	}
	
	protected void setHttpSuccess(boolean httpSuccess) {
		isHTTPSuccess = httpSuccess;
	}
	
	/**
	 * Called with error and request diagnostic messages.
	 *
	 * @param message - error message
	 */
	protected void onResponseError(String message) {
		
	}
	
	protected void onResultReceived() {
		
	}
	
	@IgnoreMapping boolean enableMapping = true;
	@IgnoreMapping boolean isHTTPSuccess;
	@IgnoreMapping boolean isResponsed;
	@IgnoreMapping volatile boolean isCanceled;
	
	/** request가 완전히 종료되었는지 체크한다. */
	@IgnoreMapping private boolean isPostExecuted;
	
	@IgnoreMapping AsyncTask task;
	@IgnoreMapping String resultString;
	
	@IgnoreMapping private Map<String, String> requestPropertyMap;
	
	Map<String, String> getRequestProperties() {
		return requestPropertyMap;
	}
	
	protected void setRequestProperties(Map<String, String> properties) {
		// Copies the given map, so later changes by the caller don't affect this request.
		requestPropertyMap = new HashMap<String, String>();
		requestPropertyMap.putAll(properties);
	}

	/**
	 * 요청의 URL.
	 * @return Request's URL 
	 */
	public abstract String getUrl();
	
	
	public void cancelRequest() {
		// Cancelling stops onPostExecute from running, so no listener callback follows.
		isCanceled = true;
		
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
	}
	
	/**
	 * onPostExecute에서 리스너 콜백이 호출되기 직전에 호출한다.
	 */
	void markPostExecuted() {
		this.isPostExecuted = true;
	}
	
	/**
	 * Request의 method를 정의한다.
	 * @return method - Request's Method 
	 */
	protected String getMethod() {
		// Any value other than POST is sent as the connection default, GET, with no body.
		return POST;
	}
}
