/*
 * Static entry points that show message dialogs from any Activity. Each method checks whether the
 * activity implements FragmentHost. If it does, the method uses the single SupportMessageDialog
 * from DialogHelper.obtainDialog and shows it with showFrom; otherwise it uses
 * FrameworkMessageDialog.getOrCreate and calls showIn on the activity's framework FragmentManager.
 * The methods that take resource ids share initLocalizedDialog, which works through the
 * MessageDialogBuilder interface, so the same filling code serves both dialog classes.
 */
package com.dranoto.sdk.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.StringRes;
import android.view.View;

import com.dranoto.sdk.R;
import com.dranoto.sdk.util.AppUtil;

/**
 * NOTE 샘플 다이얼로그를 위한 Helper 클래스
 * Support Dialog 혹은 Framework dialog를 사용하기 위하려면 {@link DialogHelper} 참조
 */
public class PangSdkDialog {
    // network error dialog
    public static void showNetworkErrorDialog(Activity activity, DialogInterface.OnClickListener listener) {
        // Passing 0 for both button ids leaves them unset, so the default layout shows only a
        // positive button with the platform OK string.
        showLocalizedDialog(activity, R.string.dialog_network_error_title, R.string.dialog_network_error_msg,
                0, 0, listener);
    }

    public static void showNetworkErrorFinishDialog(Activity activity, DialogInterface.OnClickListener listener) {
        // Only the positive button gets a text, the finish_game string.
        showLocalizedDialog(activity, R.string.dialog_network_error_title, R.string.dialog_network_error_msg,
                R.string.finish_game, 0, listener);
    }

    // finish game dialog
    public static void showGameFinishDialog(Activity activity, DialogInterface.OnClickListener listener) {
        // A title id of 0 sets no title; the dialog shows the finish question with a finish_game
        // positive button and a platform cancel negative button.
        showLocalizedDialog(activity, 0, R.string.dialog_finish_game_ask_msg,
                R.string.finish_game, android.R.string.cancel, listener);
    }

    // public api
    public static void showMessageDialog(Activity activity, String title, String message,
                                         String positiveText, String negativeText, DialogInterface.OnClickListener listener) {
        // In both branches a null argument is skipped, which leaves that field as it already is on
        // the obtained instance.
        if(activity instanceof FragmentHost) {
            FragmentHost host = (FragmentHost) activity;
            SupportMessageDialog dialog = DialogHelper.obtainDialog(host).setButtonListener(listener);
            if(title != null) {
                dialog.setTitle(title);
            }

            if (message != null) {
                dialog.setMessage(message);
            }

            if (positiveText != null) {
                dialog.setPositiveText(positiveText);
            }

            if (negativeText != null) {
                dialog.setNegativeText(negativeText);
            }

            dialog.showFrom(host);
        } else {
            FrameworkMessageDialog dialog = FrameworkMessageDialog.getOrCreate(activity).setButtonListener(listener);
            if(title != null) {
                dialog.setTitle(title);
            }

            if (message != null) {
                dialog.setMessage(message);
            }

            if (positiveText != null) {
                dialog.setPositiveText(positiveText);
            }

            if (negativeText != null) {
                dialog.setNegativeText(negativeText);
            }
            dialog.showIn(activity.getFragmentManager());
        }
    }

    /**
     * The strings come from the Resources returned by AppUtil.getLocalizedResources rather than
     * from the activity's own. An id is applied only when it is greater than 0, so 0 acts as "not
     * set": title 0 with message dialog_finish_game_ask_msg sets only the message. The listener is
     * set even when it is null.
     */
    private static void initLocalizedDialog(Activity activity, MessageDialogBuilder builder, @StringRes int title, @StringRes int message,
                                            @StringRes int positiveText, @StringRes int negativeText, DialogInterface.OnClickListener listener) {
        Resources res = AppUtil.getLocalizedResources(activity);
        builder.withListener(listener);
        if(title > 0) builder.withTitle(res.getString(title));
        if(message > 0) builder.withMessage(res.getString(message));
        if(positiveText > 0) builder.withPositiveText(res.getString(positiveText));
        if(negativeText > 0) builder.withNegativeText(res.getString(negativeText));
    }

    public static void showLocalizedDialog(Activity activity, @StringRes int title, @StringRes int message,
                                           @StringRes int positiveText, @StringRes int negativeText, DialogInterface.OnClickListener listener) {
        if(activity instanceof FragmentHost) {
            FragmentHost host = (FragmentHost) activity;
            SupportMessageDialog dialog = DialogHelper.obtainDialog(host);
            initLocalizedDialog(activity, dialog, title, message, positiveText, negativeText, listener);
            dialog.showFrom(host);
        } else {
            FrameworkMessageDialog dialog = FrameworkMessageDialog.getOrCreate(activity);
            initLocalizedDialog(activity, dialog, title, message, positiveText, negativeText, listener);
            dialog.showIn(activity.getFragmentManager());
        }
    }

    public static void showDialog(Activity activity, View customView, DialogInterface.OnClickListener listener) {
        if(activity instanceof FragmentHost) {
            FragmentHost host = (FragmentHost) activity;
            SupportMessageDialog dialog = DialogHelper.obtainDialog(host);
            // The support branch uses DranoToTheme_Transparent_Dialog and the framework branch
            // uses its V4 variant; with a custom view set, onCreateDialog wires only the buttons
            // the view has under the known ids.
            dialog.setTheme(R.style.DranoToTheme_Transparent_Dialog);
            dialog.setButtonListener(listener);
            dialog.setCustomView(customView);

            dialog.showFrom(host);
        } else {
            FrameworkMessageDialog.getOrCreate(activity).setTheme(R.style.DranoToTheme_Transparent_DialogV4)
                    .setButtonListener(listener).setCustomView(customView)
                    .showIn(activity.getFragmentManager());
        }
    }
}
