/*
 * Provides the process-wide notice manager and the parcel used to hand notices to NoticesActivity.
 * getInstance always returns a NoticeManagerImpl, created lazily through the holder class, so
 * callers get the overriding methods. The base methods here do nothing, report no notice and
 * return true from show. NoticeParcel copies the four strings of a NoticeObject so they can travel
 * in an Intent.
 */
package com.dranoto.sdk.notices;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.util.SdkHelper;

public class NoticeManager extends SdkHelper {

	private static class InstanceHolder {
		/**
		 * Loading the holder class creates the instance once, on the first getInstance call, with
		 * no explicit locking.
		 */
		private static final NoticeManager INSTANCE = new NoticeManagerImpl();
	}

	public static NoticeManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Package-private, so only this package can subclass it or create instances.
	 */
	NoticeManager() {}

	public void setGlobalNotice(GetGameInformation.Data.NoticeObject obj) {
		// Nothing to do.
	}

	public void setGameNotice(GetGameInformation.Data.NoticeObject obj) {
		// Nothing to do.
	}

	public boolean hasNotice() {
		return false;
	}

	/**
	 * Show notices for users.
	 * @param activity Activity
	 */
	public boolean show(Activity activity) {
		return true;
	}

	static final class NoticeParcel implements Parcelable {
		public static final Creator<NoticeParcel> CREATOR = new Creator<NoticeParcel>() {
			@Override
			public NoticeParcel createFromParcel(Parcel source) {
				return new NoticeParcel(source);
			}

			@Override
			public NoticeParcel[] newArray(int size) {
				return new NoticeParcel[size];
			}
		};

		private String type;
		private String format;
		private String title;
		private String desc;

		NoticeParcel(GetGameInformation.Data.NoticeObject obj) {
			this(obj.getType(), obj.getFormat(), obj.getTitle(), obj.getDesc());
		}

		private NoticeParcel(String type, String format, String title, String description) {
			this.type = type;
			this.format = format;
			this.title = title;
			this.desc = description;
		}

		private NoticeParcel(Parcel in) {
			readFromParcel(in);
		}

		String getType() {
			return type;
		}

		String getFormat() {
			return format;
		}

		String getTitle() {
			return title;
		}

		String getDesc() {
			return desc;
		}

		@Override
		public int describeContents() {
			// No file descriptors are written, so this returns 0.
			return 0;
		}

		/**
		 * Must read in the same order that writeToParcel writes: type, format, title, desc.
		 */
		private void readFromParcel(Parcel in) {
			this.type = in.readString();
			this.format = in.readString();
			this.title = in.readString();
			this.desc = in.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.type);
			dest.writeString(this.format);
			dest.writeString(this.title);
			dest.writeString(this.desc);
		}
	}
}
