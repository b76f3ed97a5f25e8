/*
 * Message dialog built on the support-library DialogFragment; it is used whenever the activity is
 * a FragmentHost. Callers get the instance from getOrCreate, chain setters for text, theme, custom
 * view, neutral text, outside-touch cancel and listener, then call showFrom or showIn.
 * onCreateDialog reads those fields to build an AlertDialog, and onClick and onCancel report to
 * the one listener. Unlike the framework class, it first tries a normal show and only then falls
 * back to a commit that allows state loss.
 */
package com.dranoto.sdk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.dranoto.sdk.R;

// Fragment should be public, or Fragment.instantiate raises an exception
public class SupportMessageDialog extends DialogFragment implements View.OnClickListener, MessageDialogBuilder<FragmentManager> {
    private int theme;
    private View customView;
    private String message;
    private String title;
    private String positiveText;
    private String negativeText;
    private String neutralText;
    /**
     * Defaults to true, so touching outside cancels the dialog, and onCancel reports
     * BUTTON_NEGATIVE, unless setCancelOnTouchOutside(false) is called, as the withdraw-login
     * dialog does.
     */
    private boolean cancelOnTouchOutside = true;
    private DialogInterface.OnClickListener listener;

    @Override
    public MessageDialogBuilder withListener(DialogInterface.OnClickListener listener) {
        return setButtonListener(listener);
    }

    @Override
    public MessageDialogBuilder withNegativeText(String text) {
        return setNegativeText(text);
    }

    @Override
    public MessageDialogBuilder withPositiveText(String text) {
        return setPositiveText(text);
    }

    @Override
    public MessageDialogBuilder withMessage(String text) {
        return setMessage(text);
    }

    @Override
    public MessageDialogBuilder withTitle(String text) {
        return setTitle(text);
    }

    public void showIn(FragmentManager manager) {
        // show commits a normal transaction, which throws once state has been saved; the catch
        // then falls back to addTo, which commits allowing state loss.
        try {
            show(manager, tag);
        } catch (Exception e) {
            addTo(manager);
        }
    }

    public void showFrom(FragmentHost host) {
        showIn(host.getHostManager());
    }

    public void addTo(FragmentManager manager) {
        // Adds under the shared tag, which is the tag that getOrCreate looks up.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * A missing or removing fragment is replaced by a new instance. An added one is removed with a
     * commit that allows state loss and then replaced. A fragment that is found but not added is
     * reused with its earlier fields.
     */
    static SupportMessageDialog getOrCreate(FragmentHost host) {
        FragmentManager manager = host.getHostManager();
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment == null || fragment.isRemoving()) {
            fragment = Fragment.instantiate(host.getHostActivity(), SupportMessageDialog.class.getName());
        } else if (fragment.isAdded()) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            fragment = Fragment.instantiate(host.getHostActivity(), SupportMessageDialog.class.getName());
        }
        return (SupportMessageDialog) fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any exception here, such as from a null dialog or window, is swallowed, so the dialog
        // still appears without the custom animation.
        try {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        } catch (Exception e) {
        }
    }

    public SupportMessageDialog setTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public SupportMessageDialog setCustomView(View customView) {
        this.customView = customView;
        return this;
    }

    public SupportMessageDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public SupportMessageDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public SupportMessageDialog setPositiveText(String text) {
        this.positiveText = text;
        return this;
    }

    public SupportMessageDialog setNegativeText(String text) {
        this.negativeText = text;
        return this;
    }

    public SupportMessageDialog setNeutralText(String text) {
        this.neutralText = text;
        return this;
    }

    public SupportMessageDialog setCancelOnTouchOutside(boolean flag) {
        this.cancelOnTouchOutside = flag;
        return this;
    }

    public SupportMessageDialog setButtonListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back-key cancel, or an outside touch while cancelOnTouchOutside is true, reaches the
        // listener as BUTTON_NEGATIVE.
        if (listener != null) {
            listener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        if (customView != null) {
            // A theme of 0 means none was set, so the builder takes the activity's default alert
            // dialog theme.
            if(theme == 0) {
                builder = new AlertDialog.Builder(getActivity());
            } else {
                builder = new AlertDialog.Builder(getActivity(), theme);
            }
            builder.setView(customView);
            // Known button ids in the custom view are routed through onClick; a set positiveText
            // becomes the AlertDialog's own button only when the view has no positive button.
            View button = customView.findViewById(R.id.buttonPositive);
            if (button != null) {
                button.setOnClickListener(this);
            } else if(positiveText != null) {
                builder.setPositiveButton(positiveText, listener);
            }
            button = customView.findViewById(R.id.buttonNegative);
            if (button != null) {
                button.setOnClickListener(this);
            }
            button = customView.findViewById(R.id.buttonNeutral);
            if (button != null) {
                button.setOnClickListener(this);
            }
        } else {
            builder = new AlertDialog.Builder(getActivity(), R.style.DranoToTheme_Transparent_Dialog);
            // Storing the inflated layout in customView means a later onCreateDialog on this
            // instance takes the custom-view branch.
            customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_msg_default, null, false);
            TextView view = null;
            if (title != null) {
                view = (TextView) customView.findViewById(R.id.title);
                view.setText(title);
                view.setVisibility(View.VISIBLE);
            }
            if (message != null) {
                view = (TextView) customView.findViewById(R.id.message);
                view.setText(message);
            }

            // The positive button is always wired and falls back to the platform OK string; the
            // negative and neutral buttons appear only when their text is set.
            view = (TextView) customView.findViewById(R.id.buttonPositive);
            view.setOnClickListener(this);
            if (positiveText == null) {
                view.setText(android.R.string.ok);
            } else {
                view.setText(positiveText);
            }

            if (negativeText != null) {
                view = (TextView) customView.findViewById(R.id.buttonNegative);
                view.setOnClickListener(this);
                view.setText(negativeText);
                view.setVisibility(View.VISIBLE);
            }

            if (neutralText != null) {
                view = (TextView) customView.findViewById(R.id.buttonNeutral);
                view.setOnClickListener(this);
                view.setText(neutralText);
                view.setVisibility(View.VISIBLE);
            }

            builder.setView(customView);
        }
        final AlertDialog dialog = builder.create();
        if(dialog != null) dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed before the listener is told; clicks from other view ids only
        // dismiss.
        dismiss();
        if(listener != null) {
            int which;
            int id = view.getId();
            if (id == R.id.buttonPositive) {
                which = DialogInterface.BUTTON_POSITIVE;
            } else if (id == R.id.buttonNegative) {
                which = DialogInterface.BUTTON_NEGATIVE;
            } else if (id == R.id.buttonNeutral) {
                which = DialogInterface.BUTTON_NEUTRAL;
            } else {
                return;
            }
            listener.onClick(getDialog(), which);
        }
    }
}
