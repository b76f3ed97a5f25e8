package com.dranoto.sdk.view;

import android.app.Activity;
import android.app.Dialog;

import com.dranoto.sdk.R;

/**
 * A progress dialog that the user cannot cancel.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Activity activity) {
        super(activity, R.style.LoadingDialog);
        setContentView(R.layout.loading_progress_layout);
        setCancelable(false);
    }

    /**
     * Shows the dialog unless it is showing or the activity is finishing.
     */
    public void showLoading(Activity activity) {
        if (!isShowing() && !activity.isFinishing()) {
            show();
        }
    }

    public void hideLoading() {
        if (isShowing()) {
            dismiss();
        }
    }
}
