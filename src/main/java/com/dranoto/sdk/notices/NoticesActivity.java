/*
 * Shows up to two notices, global first and then game, one dialog at a time, from parcels placed
 * in the Intent by createIntent. nextNotice moves a shared cursor over the two slots and skips
 * empty ones. Each dialog's button either ends the activity with result code 9999 for an Exit
 * notice or opens the next notice, finishing with RESULT_OK after the last.
 */
package com.dranoto.sdk.notices;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dranoto.sdk.PangSdkActivity;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.dialog.SupportMessageDialog;

public class NoticesActivity extends PangSdkActivity {
	/**
	 * Slot 0 holds the global notice and slot 1 the game notice; either may be null.
	 */
	private NoticeManager.NoticeParcel[] notices = new NoticeManager.NoticeParcel[2];
	private int currentIndex;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		this.currentIndex = 0;
		this.notices[0] = intent.getParcelableExtra("extra_global");
		this.notices[1] = intent.getParcelableExtra("extra_game");

		showNotice(nextNotice());
	}

	/**
	 * Advances currentIndex past each slot it reads and recurses over null slots. With only the
	 * game notice set, it reads slot 0, moves to 1, returns the game notice and leaves the index
	 * at 2, so the next call returns null.
	 */
	private NoticeManager.NoticeParcel nextNotice() {
		if(currentIndex > 1) {
			return null;
		}

		NoticeManager.NoticeParcel notice = notices[currentIndex++];
		return notice != null ? notice : nextNotice();
	}

	private void showNotice(final NoticeManager.NoticeParcel notice) {
		if(notice == null)
			return;

		SupportMessageDialog dialog = DialogHelper.obtainDialog(this);
		dialog.setCancelable(false);

		String title = notice.getTitle();
		// The fallback title is used only by the non-url layout.
		if(title == null)
			title = (String) getTitle();

		// Any type other than Confirm, including Exit, gets the finish_game label.
		String button = getString("Confirm".equalsIgnoreCase(notice.getType()) ? android.R.string.ok : R.string.finish_game);

		if("url".equalsIgnoreCase(notice.getFormat())) {
			WebView webView = new WebView(this);
			// Returning false from both overloads keeps link navigation inside this WebView.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					return false;
				}
			});
			webView.loadUrl(notice.getDesc());

			dialog.setCustomView(webView);
		} else {
			dialog.setTheme(R.style.DranoToTheme_Transparent_Dialog);

			View dialogView = getLayoutInflater().inflate(R.layout.dialog_notices, null, false);

			TextView titleTextView = (TextView) dialogView.findViewById(R.id.title);
			TextView descTextView = (TextView) dialogView.findViewById(R.id.desc);
			TextView buttonTextView = (TextView) dialogView.findViewById(R.id.buttonPositive);

			titleTextView.setText(title);
			descTextView.setText(notice.getDesc());
			buttonTextView.setText(button);

			dialog.setCustomView(dialogView);
		}

		dialog.setPositiveText(button)
				.setButtonListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Exit ends the activity at once, so a game notice that follows an Exit
						// global notice is never shown.
						if("Exit".equalsIgnoreCase(notice.getType())) {
							setResultCode(9999);
							finish();
						} else {
							NoticeManager.NoticeParcel next = nextNotice();
							if(next != null) {
								showNotice(next);
							} else {
								setResultCode(Activity.RESULT_OK);
								finish();
							}
						}
					}
				});

		dialog.showFrom(NoticesActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected int getRequestCode() {
		return 3020;
	}

	static Intent createIntent(Activity activity, NoticeManager.NoticeParcel global, NoticeManager.NoticeParcel game) {
		return createResultIntent(activity)
				.setClass(activity, NoticesActivity.class)
				.putExtra("extra_global", global)
				.putExtra("extra_game", game);
	}
}
