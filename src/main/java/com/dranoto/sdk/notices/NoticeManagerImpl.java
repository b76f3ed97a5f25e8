/*
 * Holds the latest global and game notices and opens NoticesActivity with a parcel for each notice
 * that is set.
 */
package com.dranoto.sdk.notices;

import android.app.Activity;

import com.dranoto.sdk.network.vo.GetGameInformation;

class NoticeManagerImpl extends NoticeManager {
	private GetGameInformation.Data.NoticeObject globalNotice, gameNotice;

	@Override
	public void setGlobalNotice(GetGameInformation.Data.NoticeObject obj) {
		this.globalNotice = obj;
	}

	@Override
	public void setGameNotice(GetGameInformation.Data.NoticeObject obj) {
		this.gameNotice = obj;
	}

	@Override
	public boolean hasNotice() {
		return globalNotice != null || gameNotice != null;
	}

	@Override
	public boolean show(Activity activity) {
		// An unset notice is passed as null, and NoticesActivity skips it; show returns true
		// without checking hasNotice.
		activity.startActivity(NoticesActivity.createIntent(activity,
				globalNotice == null ? null : new NoticeManager.NoticeParcel(globalNotice),
				gameNotice == null ? null : new NoticeManager.NoticeParcel(gameNotice)));
		return true;
	}
}
