/*
 * Message dialog built on the framework android.app DialogFragment; PangSdkDialog uses it when the
 * activity is not a FragmentHost. A caller gets an instance from getOrCreate, sets text, theme,
 * custom view and listener through chained setters, then calls showIn. onCreateDialog later reads
 * those fields to build an AlertDialog. Clicks go through onClick, which dismisses the dialog and
 * maps the view id to a DialogInterface button constant, while a cancel reaches the same listener
 * as BUTTON_NEGATIVE.
 */
package com.dranoto.sdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.dranoto.sdk.R;

// Fragment should be public, or Fragment.instantiate raises an exception
public class FrameworkMessageDialog extends DialogFragment implements View.OnClickListener, MessageDialogBuilder<FragmentManager> {
    private int theme;
    private View customView;
    private String message;
    private String title;
    private String positiveText;
    private String negativeText;
    private String neutralText;
    /**
     * Defaults to false and no setter here changes it, so touching outside does not cancel this
     * dialog.
     */
    private boolean cancelOnTouchOutside = false;
    /**
     * Receives every button press and every cancel; when it is null, a click only dismisses the
     * dialog.
     */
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

    /**
     * Adds the fragment under the shared tag and commits allowing state loss, so showing after
     * onSaveInstanceState does not throw; unlike the support class, there is no plain show attempt
     * first.
     */
    public void showIn(FragmentManager manager) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Looks up the shared tag in the activity's framework FragmentManager. A missing or removing
     * fragment is replaced by a new instance, and an added one is removed and then replaced. A
     * fragment that is found but not added is returned as is, keeping whatever fields were set on
     * it before.
     */
    static FrameworkMessageDialog getOrCreate(Activity host) {
        FragmentManager manager = host.getFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment == null || fragment.isRemoving()) {
            fragment = Fragment.instantiate(host, FrameworkMessageDialog.class.getName());
        } else if (fragment.isAdded()) {
            // Committed allowing state loss, like the add in showIn, so it does not throw after
            // onSaveInstanceState.
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            fragment = Fragment.instantiate(host, FrameworkMessageDialog.class.getName());
        }
        return (FrameworkMessageDialog) fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any exception here, such as from a null dialog or window, is swallowed, so the dialog
        // still appears, only without the custom window animation.
        try {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        } catch (Exception e) {
        }
    }

    public FrameworkMessageDialog setTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public FrameworkMessageDialog setCustomView(View customView) {
        this.customView = customView;
        return this;
    }

    public FrameworkMessageDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public FrameworkMessageDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public FrameworkMessageDialog setPositiveText(String text) {
        this.positiveText = text;
        return this;
    }

    public FrameworkMessageDialog setNegativeText(String text) {
        this.negativeText = text;
        return this;
    }

    public FrameworkMessageDialog setButtonListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back-key cancel is reported to the listener as BUTTON_NEGATIVE, so the listener cannot
        // tell it apart from a negative press.
        if (listener != null) {
            listener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the AlertDialog from the fields set before showing. A caller's custom view keeps
        // its own layout and has only its known button ids wired; with no custom view, the default
        // message layout is inflated and filled.
        AlertDialog.Builder builder;
        if (customView != null) {
            // A theme of 0 means none was set, so the AppCompat light alert theme is used.
            if(theme == 0) {
                builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getActivity(), theme);
            }
            builder.setView(customView);
            // Buttons in the custom view that carry the known ids are routed through onClick. Only
            // when the view has no positive button does a set positiveText become the
            // AlertDialog's own positive button, which calls the listener directly.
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
            // The V4 transparent style is used here. The support class uses
            // DranoToTheme_Transparent_Dialog.
            builder = new AlertDialog.Builder(getActivity(), R.style.DranoToTheme_Transparent_DialogV4);
            // The inflated layout is stored in customView, so if onCreateDialog runs again on this
            // instance it takes the custom-view branch with this layout.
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

            // The positive button is always wired, and gets the platform OK string when no text
            // was given; the negative and neutral buttons are wired and made visible only when
            // their text is set.
            view = (TextView) customView.findViewById(R.id.buttonPositive);
            view.setOnClickListener(this);
            if(positiveText == null) {
                view.setText(android.R.string.ok);
            } else {
                view.setText(positiveText);
            }

            if(negativeText != null) {
                view = (TextView) customView.findViewById(R.id.buttonNegative);
                view.setOnClickListener(this);
                view.setText(negativeText);
                view.setVisibility(View.VISIBLE);
            }

            if(neutralText != null) {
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
        // The dialog is dismissed before the listener runs; a click on a view with any other id
        // dismisses without calling the listener.
        dismiss();
        if(listener != null) {
            int which;
            int id = view.getId();
            if(id == R.id.buttonPositive) {
                which = DialogInterface.BUTTON_POSITIVE;
            } else if(id == R.id.buttonNegative) {
                which = DialogInterface.BUTTON_NEGATIVE;
            } else if(id == R.id.buttonNeutral) {
                which = DialogInterface.BUTTON_NEUTRAL;
            } else {
                return;
            }
            listener.onClick(getDialog(), which);
        }
    }
}
