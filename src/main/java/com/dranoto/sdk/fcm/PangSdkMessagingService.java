/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived reads the
 * title and content from the message data and may replace them with the pair for the SDK's current
 * language from the locale JSON. On Android O and later it gets its builder from
 * createChannelBuilder. It then builds a tap intent that reopens the app's current component, or
 * its launcher activity, with the extra payload attached. The static getExtraPayload methods let
 * the opened activity read that payload back under the same intent key, and onNewToken only logs
 * the token.
 */
package com.dranoto.sdk.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dranoto.sdk.App;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.util.LogUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Firebase 메시징 처리
 */
public final class PangSdkMessagingService extends FirebaseMessagingService {

	/** 메시지 데이터 : 알림 ID (다른 메시지와 구분짓는 용도 => NotificationManager) */
	private static final String KEY_ID = "sortID";
	/** 메시지 데이터 : 타이틀 */
	private static final String KEY_TITLE = "title";
	/** 메시지 데이터 : 내용 */
	private static final String KEY_CONTENT = "content";
	/**
	 * Data key for a JSON object that maps each language string returned by PangSdk.getLanguage()
	 * to a [title, content] array.
	 */
	private static final String KEY_LOCALE = "locale";
	/**
	 * Data key for a JSON object whose "id" and "name" fields pick the channel; it is read only on
	 * Android O and later.
	 */
	private static final String KEY_CHANNEL = "channel";
	/**
	 * Data key whose string value is copied unchanged into the tap intent under EXTRA_PAYLOAD.
	 */
	private static final String KEY_EXTRA = "extra";

	/**
	 * Intent extra key written by onMessageReceived and read by getExtraPayload.
	 */
	private static final String EXTRA_PAYLOAD = "com.dranoto.sdk.EXTRA_PAYLOAD";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		LogUtil.forceDebug("PangGameFirebaseMessagi", "onMessageReceived");

		Map<String, String> data = remoteMessage.getData();
		if (data == null) {
			LogUtil.forceDebug("PangGameFirebaseMessagi", "onMessageReceived: data is null");
			return;
		}

		// 다국어 지원
		String title = data.get(KEY_TITLE);
		String content = data.get(KEY_CONTENT);
		// 언어 정보 가져오기
		String lang = PangSdk.getInstance().getLanguage();
		// 언어별 메시지 정보 파싱
		String locale = data.get(KEY_LOCALE);
		// A parse failure or a missing entry for the current language is swallowed, and the plain
		// title and content stay in use, but an entry with fewer than two elements drops the whole
		// message.
		if (locale != null) {
			try {
				JSONObject localeJson = new JSONObject(locale);
				JSONArray langMsgJson = localeJson.getJSONArray(lang);
				if (langMsgJson.length() < 2) {
					return;
				}
				title = langMsgJson.optString(0);
				content = langMsgJson.optString(1);
			} catch (Exception ignored) {}
		}
		// Without content nothing is posted, whether the content came from the plain key or from
		// the locale entry; an empty title falls back to the app label instead.
		if (TextUtils.isEmpty(content)) {
			return;
		}
		if (TextUtils.isEmpty(title)) {
			title = (String) getApplicationInfo().loadLabel(getPackageManager());
		}

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = null;
			String channelName = null;
			try {
				// A missing or malformed channel value leaves id and name null, which
				// createChannelBuilder maps to the default channel.
				JSONObject channelJson = new JSONObject(data.get(KEY_CHANNEL));
				channelId = channelJson.optString("id");
				channelName = channelJson.optString("name");
			} catch (Exception ignored) {}

			builder = createChannelBuilder(manager, channelId, channelName);
		} else {
			builder = new Notification.Builder(this);
		}

		// 알림을 눌렀을 때 표시할 액티비티
		PendingIntent contentIntent = null;
		try {
			// The component the app reports as current is preferred so a tap returns there; any
			// exception while building the intent is swallowed, which leaves contentIntent null
			// and the notification without a tap action.
			ComponentName currentComponentName = App.getInstance().getCurrentComponentName();
			Intent intent;
			if (currentComponentName == null) {
				intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			} else {
				intent = new Intent();
				intent.setComponent(currentComponentName);
			}
			String payload = data.get(KEY_EXTRA);
			if (payload != null) {
				intent.putExtra(EXTRA_PAYLOAD, payload);
			}
			// Notifications aimed at the same component share one PendingIntent, because request
			// code 0 is reused and extras don't affect matching; FLAG_UPDATE_CURRENT then gives
			// older notifications the newest payload too.
			contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT, null);
		} catch (Exception ignored) {}

		// BigTextStyle : 알림창에서 펼쳐지는 긴 텍스트뷰 설정
		Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

		builder.setContentText(content).setContentTitle(title).setStyle(bigTextStyle).setShowWhen(true)
				.setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true);

		// A manifest meta-data entry overrides the small icon; otherwise the application icon is
		// used.
		if (getApplicationInfo().metaData != null
				&& getApplicationInfo().metaData.containsKey("com.dranoto.sdk.fcm.default_notification_icon")) {
			builder.setSmallIcon(getApplicationInfo().metaData.getInt("com.dranoto.sdk.fcm.default_notification_icon"));
		} else {
			builder.setSmallIcon(getApplicationInfo().icon);
		}

		if (contentIntent != null) {
			// 알림을 눌렀을 때 액티비티로 연결
			builder.setContentIntent(contentIntent);
		}

		// A missing or non-numeric sortID falls back to 0, and notifications with the same ID
		// replace each other: two messages without sortID leave only the second one shown.
		int notificationId = 0;
		try {
			notificationId = Integer.parseInt(data.get(KEY_ID));
		} catch (Exception ignored) {}
		manager.notify(notificationId, builder.build());
	}

	/**
	 * Returns a builder bound to a channel and creates that channel only if it doesn't exist yet,
	 * so an existing channel keeps its name and importance. An empty id or name, or the id
	 * "dranoto" in any letter case, is mapped to the "dranoto" channel with the name from
	 * resources.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private Notification.Builder createChannelBuilder(NotificationManager manager, String channelId, String channelName) {
		if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(channelName) || "dranoto".equalsIgnoreCase(channelId)) {
			channelId = "dranoto";
			channelName = getString(R.string.default_notification_channel_name);
		}

		NotificationChannel channel = manager.getNotificationChannel(channelId);
		if (channel == null) {
			manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
		}

		return new Notification.Builder(this, channelId);
	}

	@Override
	public void onNewToken(String token) {
		// The refreshed token is only logged; nothing here stores or sends it.
		LogUtil.debug("PangGameFirebaseMessagi", "onNewToken: " + token);
	}

	/**
	 * 알림으로 전달된 추가 정보(payload) 추출
	 */
	public static String getExtraPayload(@NonNull Activity activity) {
		// Returns null when the intent that started the activity carries no payload.
		return getExtraPayload(activity.getIntent());
	}

	/**
	 * 알림으로 전달된 추가 정보(payload) 추출
	 */
	public static String getExtraPayload(@NonNull Intent intent) {
		return intent.getStringExtra(EXTRA_PAYLOAD);
	}
}
