/*
 * Describes a GET request that declares no @Param fields and returns an empty endpoint. Its reply,
 * held in Data, carries game configuration: a public key, two notices, terms and privacy texts,
 * several third-party ids and keys, two pgmp values and a log flag. onResultReceived logs that
 * data before handing over to the base class. The NoticeObject values are later copied into
 * NoticeManager.NoticeParcel and read by NoticesActivity.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Key;
import com.dranoto.sdk.util.LogUtil;

public class GetGameInformation extends PSRequest<GetGameInformation> {
	@Override
	protected void onResultReceived() {
		// Logging runs before super, so it prints whatever data holds before the base handling
		// runs.
		LogUtil.debug(getClass().getName(), "getData: " + data);

		super.onResultReceived();
	}

	@Override
	protected String getMethod() {
		return GET;
	}

	private Data data;

	public Data getData() {
		return data;
	}

	public static final class Data extends PSRequest.InvalidValueCheckClass {
		private String sdk_publickey;
		private NoticeObject global_notice;
		private NoticeObject game_notice;
		private String terms_of_service;
		private String privacy_policy;

		@Key({"fcm", "appID"})
		private String fcm_appID;

		@Key({"fcm", "key"})
		private String fcm_key;

		@Key({"facebook", "appID"})
		private String facebook_appID;

		@Key({"google", "license_key"})
		private String google_license_key;

		@Key({"onestore", "publicKey"})
		private String onestore_publicKey;

		private String gamecenter;

		private NaverAuthValueObject naver;

		private String pgmp;
		private String pgmp_baseurl;

		/**
		 * A plain int, so it stays 0 unless set.
		 */
		private int sdk_log_flag;

		public String getSdkPublickey() {
			return sdk_publickey;
		}

		public NoticeObject getGlobalNotice() {
			return global_notice;
		}

		public NoticeObject getGameNotice() {
			return game_notice;
		}

		public String getTermsOfService() {
			return terms_of_service;
		}

		public String getPrivacyPolicy() {
			return privacy_policy;
		}

		public String getFcmAppID() {
			return fcm_appID;
		}

		public String getFcmKey() {
			return fcm_key;
		}

		public String getFacebookAppID() {
			return facebook_appID;
		}

		public String getGoogleLicenseKey() {
			return google_license_key;
		}
		public String getOnestorePublicKey() {
			return onestore_publicKey;
		}

		public NaverAuthValueObject getNaver() {
			return naver;
		}

		public String getPgmp() {
			return pgmp;
		}

		public String getPgmpBaseurl() {
			return pgmp_baseurl;
		}

		public int getSdkLogFlag() {
			return sdk_log_flag;
		}

		/**
		 * NoticesActivity compares type case-insensitively with Confirm and Exit to pick the
		 * button label and its action, and a format of url makes desc a page address loaded in a
		 * WebView.
		 */
		public static final class NoticeObject extends InvalidValueCheckClass {
			private String title;
			private String desc;
			private String type;
			private String format;

			public String getTitle() {
				return title;
			}

			public String getDesc() {
				return desc;
			}

			public String getFormat() {
				return format;
			}

			public String getType() {
				return type;
			}
		}

		public static final class NaverAuthValueObject extends InvalidValueCheckClass {
			private String client_id;
			private String client_secret;
			private String client_name;
			private int cafe_id;

			public String getClientId() {
				return client_id;
			}

			public String getClientSecret() {
				return client_secret;
			}
			public String getClientName() {
				return client_name;
			}

			public int getCafeId() {
				return cafe_id;
			}
		}
	}

	@Override
	public String getEndpoint() {
		return "";
	}
}
