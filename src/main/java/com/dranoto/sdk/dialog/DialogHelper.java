/*
 * Static shortcuts that build and show message dialogs. The network-error methods hand off to
 * PangSdkDialog. The other methods obtain the single SupportMessageDialog for a FragmentHost, fill
 * its texts and listener by chaining setters, and show it through the host's support
 * FragmentManager. Each of them calls showIn or showFrom last, so the dialog is only shown after
 * all of its fields are set.
 */
package com.dranoto.sdk.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.StringRes;

import com.dranoto.sdk.R;

public class DialogHelper {

    public static void showNetworkError(Activity activity, DialogInterface.OnClickListener listener) {
        PangSdkDialog.showNetworkErrorDialog(activity, listener);
    }

    public static void showNetworkErrorFinish(Activity activity, DialogInterface.OnClickListener listener) {
        PangSdkDialog.showNetworkErrorFinishDialog(activity, listener);
    }

    // single instance only
    public static SupportMessageDialog obtainDialog(FragmentHost host) {
        return SupportMessageDialog.getOrCreate(host);
    }

    public static void showDialogByResIds(FragmentHost host, @StringRes int messageResId, @StringRes int positiveTextResId,
                                          @StringRes int negativeTextResId, DialogInterface.OnClickListener listener) {
        // The string ids are resolved through the host activity's own getString, not through the
        // localized Resources that PangSdkDialog uses.
        final Activity context = host.getHostActivity();
        showDialogWithTexts(host, context.getString(messageResId),
                context.getString(positiveTextResId), context.getString(negativeTextResId), listener);
    }
    /**
     * 공동으로 유니크한 dialog를 쓴다.
     */
    public static void showDialogWithTexts(FragmentHost host, String message, String positiveText,
                                           String negativeText, DialogInterface.OnClickListener listener) {
        SupportMessageDialog.getOrCreate(host).setMessage(message).setPositiveText(positiveText)
                .setNegativeText(negativeText).setButtonListener(listener).showIn(host.getHostManager());
    }

    public static void showMessage(FragmentHost host, String message, DialogInterface.OnClickListener listener) {
        // With null button texts the default layout shows only the positive button, labelled with
        // the platform OK string.
        showDialogWithTexts(host, message, null, null, listener);
    }

	public static void showWithdrawLoginDialog(FragmentHost host, boolean withReturn, String msg, DialogInterface.OnClickListener listener) {
        SupportMessageDialog dialog = obtainDialog(host);
        final Activity activity = host.getHostActivity();
        dialog.setTitle(activity.getString(R.string.dialog_withdraw_login_title))
                .setMessage(msg).setButtonListener(listener).setCancelOnTouchOutside(false);
        // With withReturn the positive button gets the return text and the negative button gets
        // the platform cancel text; otherwise only the negative text is set, to the platform OK
        // string.
        if(withReturn) {
            dialog.setPositiveText(activity.getString(R.string.return_withdraw))
                    .setNegativeText(activity.getString(android.R.string.cancel));
        } else {
            dialog.setNegativeText(activity.getString(android.R.string.ok));
        }
        dialog.showFrom(host);
	}
}
