/*
 * Runs the SDK's HTTP requests on AsyncTask's thread pool and maps between request objects and
 * JSON by reflection. executeRequest starts a RequestAsync. Its doInBackground turns @Param fields
 * into a JSON body for POST, sends it with the request's headers and reads the response. When
 * enableMapping is set, it fills the request's own fields from the response JSON through
 * populateObject, fillFields and setFieldFromJson, which recurse into nested objects and lists.
 * The outcome is kept on the request's fields, and onPostExecute reads isHTTPSuccess to choose
 * onSuccess or onFailure.
 */
package com.dranoto.sdk.network;

import android.os.AsyncTask;
import android.util.Xml;

import com.dranoto.sdk.network.annotations.Cast;
import com.dranoto.sdk.network.annotations.DuplicateMapKey;
import com.dranoto.sdk.network.annotations.IgnoreMapping;
import com.dranoto.sdk.network.annotations.Key;
import com.dranoto.sdk.network.annotations.KeyInJSON;
import com.dranoto.sdk.network.annotations.MapKey;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.network.annotations.StringToBoolean;
import com.dranoto.sdk.util.LogUtil;
import com.dranoto.sdk.util.SdkHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The Class API.
 */
class API extends SdkHelper {

	private static final String TAG = "API";

	static GameSession getConfig() {
		return getGameSession();
	}

	/**
	 * @return X-API-KEY 헤더에 쓰이는 값
	 */
	static String getApiKey() {
		// Read on each call, but PSRequest reads it only once, in its static initializer.
		return getConfig().getAuthToken();
	}

	/**
	 * 커넥션에 해더 설정.
	 * 
	 * @param urlConnection
	 *            - connection
	 * @param request
	 *            - 요청
	 */
	private static void setRequestHeaders(HttpURLConnection urlConnection, Request request) {

		Map<String, String> requestPropertyMap = request.getRequestProperties();
		// A request with no header map, or an empty one, goes out with only the connection's
		// default headers.
		if (requestPropertyMap == null || requestPropertyMap.size() == 0) {
			return;
		}

		Iterator<String> iterator = requestPropertyMap.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = requestPropertyMap.get(key);

			// setRequestProperty replaces any earlier value for the same key, so each map entry
			// ends up as exactly one header.
			urlConnection.setRequestProperty(key, value);
		}
	}

	/**
	 * Execute request.
	 * 
	 * @param <T>
	 *            the generic type
	 * @param request
	 *            - 요청
	 * @param listener
	 *            - 리스너
	 */
	static <T extends Request> void executeRequest(T request, Request.OnRequestListener<T> listener) {
		// The task is stored on the request so that Request.cancelRequest can cancel it.
		// THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queueing on
		// AsyncTask's serial default executor.
		request.task = new RequestAsync<T>(request, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 오브젝트 형태의 request를 json string을 변환.
	 * 
	 * @param request
	 *            the request
	 * @return the string
	 * @throws IllegalAccessException
	 *             the illegal access exception
	 * @throws JSONException
	 *             the jSON exception
	 * @throws SecurityException
	 *             the security exception
	 */
	private static String buildJsonBody(Object request) throws UnsupportedEncodingException, IllegalAccessException, JSONException {
		// getDeclaredFields returns only fields declared on the runtime class, so @Param fields
		// inherited from a superclass are not serialized.
		Field[] fields = request.getClass().getDeclaredFields();

		// Records whether any field was written, so an object with no serializable field yields
		// null instead of "{}".
		boolean isSuccessSerialize = false;

		JSONStringer json = new JSONStringer();
		json.object();

		for (Field field : fields) {

			// 파라미터에 어노테이션 설정이 없으면 포함하지 않음.
			Param paramAtt = field.getAnnotation(Param.class);
			if (paramAtt == null) {
				continue;
			}

			field.setAccessible(true);

			// Null reference fields are left out of the body entirely rather than sent as JSON
			// null; primitive fields are always written.
			if (field.getType().isPrimitive() == false) {
				if (field.get(request) == null) {
					continue;
				}
			}

			// An empty @Param value falls back to the field name, e.g. @Param int level is sent as
			// "level".
			String key = paramAtt.value();
			if (key.equals("")) {
				key = field.getName();
			}

			Class<?> type = null;
			// @Cast overrides the declared type when choosing a branch. For example, a String
			// field holding "[1,2]" with @Cast(JSONArray.class) is sent as the array [1,2], not as
			// the string "[1,2]".
			Cast cast = field.getAnnotation(Cast.class);
			if (cast == null) {
				type = field.getType();
			} else {
				type = cast.value();
			}

			json.key(key);
			if (type == int.class) {
				json.value(field.getInt(request));
			} else if (type == long.class) {
				json.value(field.getLong(request));
			} else if (type == boolean.class) {
				json.value(field.getBoolean(request));
			} else if (type == float.class) {
				json.value(field.getFloat(request));
			} else if (type == double.class) {
				json.value(field.getDouble(request));
			} else if (type == JSONArray.class) {
				// The field's text is parsed; text that is not valid JSON throws JSONException,
				// and doInBackground then abandons the request.
				json.value(new JSONArray(String.valueOf(field.get(request))));
			} else if (type == JSONObject.class) {
				json.value(new JSONObject(String.valueOf(field.get(request))));
			} else if (type == String.class) {
				json.value(field.get(request));
			} else {
				// 값이 null이면 null을 보내고, 아니면 하위 오브젝트를 직렬화함.
				if (field.get(request) == null) {
					json.value(null);
				} else {
					// Nested objects are serialized recursively with the same @Param rules, then
					// re-parsed so they are embedded as an object rather than as a string.
					json.value(new JSONObject(buildJsonBody(field.get(request))));
				}
			}
			isSuccessSerialize = true;
		}
		json.endObject();

		// 직렬화된 필드가 없으면 리턴 null
		return isSuccessSerialize ? json.toString() : null;
	}

	private static void setFieldFromJson(Field field, Object instance, JSONObject jsonObject) throws IllegalAccessException, InstantiationException {

		Key keyAnno = field.getAnnotation(Key.class);
		String key, keys[] = null;
		if (keyAnno == null) {
			key = field.getName();
		} else {
			keys = keyAnno.value();
			key = keys[0];
			// A one-element @Key is a plain rename, so keys is cleared and the single-key branches
			// below handle it.
			if (keys.length <= 1) {
				keys = null;
			}
		}

		// For single keys, a missing key or JSON null leaves the field at its initializer value,
		// e.g. PSRequest.result stays -1. For paths, presence is checked step by step during the
		// walk.
		if (keys == null && (jsonObject.has(key) == false || jsonObject.isNull(key) == true)) {
			return;
		}

		Class<?> classField = field.getType();

		field.setAccessible(true);
		
		// JSON 키가 여러단계로 주어진 경우 앞의 키들로 하위 오브젝트를 따라가서
		// 마지막 키의 문자열 값을 필드에 설정한다.
		if (keys != null) {
			for (int index = 0; index < keys.length - 1; ++index) {
				// A missing or non-object step stops here and leaves the field unchanged.
				jsonObject = jsonObject.optJSONObject(keys[index]);
				if (jsonObject == null)
					return ;
			}
			
			// The path form always stores a String, or null when the last key is absent, so it
			// suits String fields only.
			field.set(instance, jsonObject.optString(keys[keys.length - 1], null));
			
		}
		// 단일 키인 경우 필드 타입에 따라 값을 설정한다.
		else if (String.class == classField) {
			field.set(instance, jsonObject.isNull(key) == false ? jsonObject.optString(key, null) : null);
		} else if (int.class == classField) {
			// optInt also converts numeric strings and yields 0 when the value cannot be
			// converted.
			field.setInt(instance, jsonObject.optInt(key));
		} else if (float.class == classField) {
			// optDouble yields NaN for values it cannot convert, and the cast keeps NaN as a
			// float.
			field.setFloat(instance, (float) jsonObject.optDouble(key));
		} else if (long.class == classField) {
			field.setLong(instance, jsonObject.optLong(key));
		} else if (double.class == classField) {
			field.setDouble(instance, jsonObject.optDouble(key));
		} else if (boolean.class == classField) {
			// With @StringToBoolean, the field is true only when the JSON string equals the
			// annotation value exactly, e.g. "Y" against "Y" gives true and "y" gives false.
			StringToBoolean stringToBool = field.getAnnotation(StringToBoolean.class);
			if (stringToBool == null)
				field.setBoolean(instance, jsonObject.optBoolean(key));
			else
				field.setBoolean(instance, stringToBool.value().equals(jsonObject.optString(key)));
		} else if (ArrayList.class == classField) {
			JSONArray jsonArray = jsonObject.optJSONArray(key);
			if (jsonArray == null) {
				return;
			}
			KeyInJSON keyInJSON = field.getAnnotation(KeyInJSON.class);
			// The element class comes from the declared type argument, e.g. ArrayList<Item> gives
			// Item.
			Class<?> genericType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];

			if (String.class == genericType) {
				ArrayList<String> values = new ArrayList< String >();

				if (keyInJSON == null) {
					for (int i = 0, loop = jsonArray.length(); i < loop; ++i) {
						values.add(jsonArray.optString(i));
					}
				} else {
					// @KeyInJSON takes one string from each object element, e.g.
					// [{"id":"a"},{"id":"b"}] with "id" gives ["a","b"]; non-object elements are
					// skipped.
					String itemKey = keyInJSON.value();

					for (int i = 0, loop = jsonArray.length(); i < loop; ++i) {
						JSONObject item = jsonArray.optJSONObject(i);
						if (item == null) {
							continue;
						}
						String value = item.optString(itemKey);

						if (value != null) {
							values.add(value);
						}
					}
				}
				field.set(instance, values);
			} else {
				ArrayList<Object> items = new ArrayList<Object>();
				for (int i = 0, loop = jsonArray.length(); i < loop; ++i) {
					// A fresh instance is built with the no-arg constructor for every element, but
					// it is kept only when the element is a JSON object.
					Object object = genericType.newInstance();
					JSONObject item = jsonArray.optJSONObject(i);
					if (item != null) {
						populateObject(object, item);
						items.add(object);
					}
				}

				field.set(instance, items);
			}
		} else if (JSONObject.class == classField) {
			field.set(instance, jsonObject.optJSONObject(key));
		} else if (JSONArray.class == classField) {
			field.set(instance, jsonObject.optJSONArray(key));
		} else if (LinkedHashMap.class == classField) {
			// Expects an array of groups. The two @MapKey names give, first, the key holding the
			// group's name and, second, the key holding its member array.
			JSONArray jsonArray = jsonObject.optJSONArray(key);
			if (jsonArray == null) {
				return;
			}

			// mapKey 필드 설정을 확인한다.
			String[] mapKeyNames = field.getAnnotation(MapKey.class).value();

			// 자식클래스 타입을 얻기위하여 확인한다.
			ParameterizedType type = (ParameterizedType) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[1];
			// The map's value type must itself be parameterized, e.g. LinkedHashMap<String,
			// ArrayList<Item>>.
			Class<?> sclass = (Class<?>) type.getRawType();

			if (String.class == sclass) {
				// 지원하지 않는 타입

			} else if (ArrayList.class == sclass) {

				// LinkedHashMap keeps groups in JSON array order; a repeated group name replaces
				// the earlier group's list.
				LinkedHashMap<String, ArrayList<Object>> groups = new LinkedHashMap<String, ArrayList<Object>>();
				Class<?> modelclass = (Class<?>) type.getActualTypeArguments()[0];

				if (String.class == modelclass) {
					// 지원하지 않는 타입

				} else {
					for (int i = 0; i < jsonArray.length(); i++) {

						ArrayList<Object> ret = new ArrayList<Object>();
						JSONObject item = jsonArray.optJSONObject(i);
						// With @MapKey({"date","items"}), [{"date":"d1","items":[{…},{…}]}] yields
						// "d1" mapped to a list of two model objects.
						String mapkeyvalue = item.optString(mapKeyNames[0]);
						JSONArray modelArray = item.optJSONArray(mapKeyNames[1]);

						for (int j = 0; j < modelArray.length(); j++) {
							Object object = modelclass.newInstance();
							// Passing the group name lets member fields marked @DuplicateMapKey
							// receive it in place of a JSON value.
							fillFields(object, modelArray.optJSONObject(j), modelclass, mapkeyvalue);
							ret.add(object);
						}
						groups.put(mapkeyvalue, ret);
					}

					field.set(instance, groups);
				}
			}
		} else if (classField.isPrimitive() == false) {
			// Any other reference type is treated as a nested object, created with its no-arg
			// constructor and filled recursively. An absent or non-object value leaves the field
			// unchanged.
			JSONObject jsonObj = jsonObject.optJSONObject(key);
			if (jsonObj == null) {
				return;
			}
			Object obj = field.getType().newInstance();
			populateObject(obj, jsonObj);
			field.set(instance, obj);
		}
	}

	/**
	 * Maps JSON onto the fields declared on type, which defaults to the runtime class.
	 */
	private static void fillFields(Object instance, JSONObject jsonObject, Class<?> type, String mapkey) throws IllegalAccessException, InstantiationException {
		if (type == null) {
			type = instance.getClass();
		}

		for (Field field : type.getDeclaredFields()) {
			boolean isFinal = Modifier.isFinal(field.getModifiers());
			IgnoreMapping ignoreMapping = field.getAnnotation(IgnoreMapping.class);
			Param param = field.getAnnotation(Param.class);

			// final 필드나 매핑 제외/파라미터 어노테이션이 있는 필드는 무시함.
			if (!isFinal && ignoreMapping == null && param == null) {
				// 맵키 설정을 확인한다.
				if (mapkey != null) {
					DuplicateMapKey duplicateMapKey = field.getAnnotation(DuplicateMapKey.class);
					if (duplicateMapKey != null) {
						field.setAccessible(true);
						// The group name is stored directly and no JSON is read for this field.
						field.set(instance, mapkey);
						continue;
					}
				}
				setFieldFromJson(field, instance, jsonObject);
			}
		}

		// For requests, the walk climbs superclasses up to, but not including, Request, so
		// response fields such as PSRequest's result and message are filled too. Plain model
		// objects get only their own class's fields.
		if (instance instanceof Request) {
			// 요청 클래스인 경우에만 하위 슈퍼 클래스가 있는지 확인한다.
			Class<?> parent = type.getSuperclass();
			if (parent == Request.class) {
				return;
			}

			fillFields(instance, jsonObject, parent, null);
		}
	}

	/**
	 * Populate object.
	 * 
	 * @param instance
	 *            the instance
	 * @param jsonObject
	 *            the json object
	 */
	@SuppressWarnings("unchecked")
	private static void populateObject(Object instance, JSONObject jsonObject) throws IllegalAccessException, InstantiationException {
		// Entry point for mapping a whole object; no group name applies.
		fillFields(instance, jsonObject, null, null);
	}

	/**
	 * Read stream.
	 * 
	 * @param input
	 *            the input
	 * @return the string
	 */
	public final static String readStream(InputStream input) throws IOException {
		if (input == null) {
			throw new NullPointerException("input stream 이 null 입니다.");
		}
		char[] buffer = new char[1024];
		Writer buff = new StringWriter();
		// Decodes the bytes as UTF-8 whatever charset the response declares.
		Reader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		for (int n; (n = reader.read(buffer)) != -1;) {
			buff.write(buffer, 0, n);
		}
		reader.close();
		// Both the reader and the stream are closed, so the caller must not reuse the stream.
		input.close();
		return buff.toString();
	}

	/**
	 * A one-shot task: does the network work and mapping in the background, then calls the
	 * listener from onPostExecute.
	 */
	private static class RequestAsync<T extends Request> extends AsyncTask<Void, Void, T> {
		/** 요청. */
		private T request;
		/** 리스너 */
		private Request.OnRequestListener<T> listener;

		RequestAsync(T request, Request.OnRequestListener<T> listener) {
			this.request = request;
			this.listener = listener;
		}

		@Override
		protected T doInBackground(Void... params) {
			URL url = null;
			try {
				url = new URL(request.getUrl());
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// onPostExecute ignores the returned value and reads this.request, whose
				// isHTTPSuccess is still false, so the listener gets onFailure.
				return null;
			}
			String result = null;
			// Any method other than POST is sent as HttpURLConnection's default GET, with no body.
			boolean isPost = request.getMethod().equals(Request.POST);

			// 파라미터 설정
			String param = null;
			if (isPost) {
				try {
					// If serialization fails, nothing is sent, and onPostExecute reports onFailure
					// as for a bad URL.
					param = buildJsonBody(request);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return null;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return null;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return null;
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

			HttpURLConnection http = null;
			try {
				http = (HttpURLConnection) url.openConnection();
				http.setReadTimeout(Constants.READ_TIME_OUT);
				http.setConnectTimeout(Constants.TIME_OUT);
				http.setDoInput(true);
				http.setUseCaches(false);
				http.setDefaultUseCaches(false);
				setRequestHeaders(http, request);

				if (isPost) {
					// setDoOutput must precede getOutputStream. getOutputStream already opens the
					// connection, so the later connect() has no further effect.
					http.setRequestMethod(Request.POST);
					http.setDoOutput(true);

					if (param != null) {
						request.onResponseError("param=" + param);
						OutputStream os = http.getOutputStream();
						// With no charset given, the platform default is used; on Android that is
						// UTF-8, which matches the Content-Type header PSRequest sets.
						OutputStreamWriter osw = new OutputStreamWriter(os);
						osw.write(param);
						osw.flush();
						osw.close();
						os.close();
					}
				}

				http.connect();

				// Set before getResponseCode, so it is true even when reading the status then
				// fails with IOException.
				request.isResponsed = true;
				request.responseCode = http.getResponseCode();
				// Only 200 counts as success; other 2xx codes such as 204 take the error path,
				// leave result null and end in onFailure.
				if (request.responseCode == HttpURLConnection.HTTP_OK) {
					InputStream input = http.getInputStream();
					result = readStream(input);
				} else {
					InputStream errorStream = http.getErrorStream();
					// getErrorStream is null when the server sent no error body, hence the
					// empty-string fallback.
					String errString = request.getUrl() + "\nerror = " + http.getResponseCode() + "\n" + (errorStream != null ? readStream(errorStream) : "");
					request.onResponseError(errString);
				}
			} catch (IOException e) {
				// An IOException leaves result null, so the request is reported as a failure.
				LogUtil.debug(TAG, request.getUrl());
				e.printStackTrace();
			} finally {
				if (http != null) {
					http.disconnect();
				}
			}

			if (result != null) {
				request.resultString = result;
				try {
					// A body that is not a JSON object, or a reflection failure while mapping,
					// lands in the catch below with isHTTPSuccess still false.
					if (request.enableMapping) {
						JSONObject json = new JSONObject(result);
						populateObject(request, json);
					}
					// Set before onResultReceived, so a subclass can revoke it with
					// setHttpSuccess(false), as PSRequest does for invalid payloads.
					request.isHTTPSuccess = true;
					request.onResultReceived();
				} catch (Exception e) {
					e.printStackTrace();
					request.onResponseError(String.format("result = %s", result));
				}
			}

			// The request is returned even on failure; its flags carry the outcome.
			return request;
		}

		@Override
		protected void onPostExecute(T request) {
			// A cancelled task makes no listener call at all, neither onSuccess nor onFailure.
			if (isCancelled()) {
				return;
			}

			// Marked before the callback runs, so the listener already sees the request as
			// post-executed.
			this.request.markPostExecuted();

			if (this.request.isHTTPSuccess) {
				if(listener != null) {
					listener.onSuccess(this.request);
				}
			} else {
				if(listener != null) {
					listener.onFailure(this.request);
				}
			}
		}
	}
}
