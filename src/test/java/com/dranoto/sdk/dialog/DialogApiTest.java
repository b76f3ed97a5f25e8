/*
 * Checks PangSdkDialog and DialogHelper on two kinds of host: the Screen subclass of
 * PangSdkActivity, whose dialog is found as a support DialogFragment, and a plain Activity, whose
 * dialog is found as a framework DialogFragment. Both hosts run exercise, which shows a message
 * dialog, a localized one, a dialog replacing it and a custom view, while the shared listener
 * records each which value in clicks. Every lookup and click first idles the main looper so
 * pending fragment transactions and click handlers have run. The plain-activity test also shows a
 * dialog after the host has saved its state.
 */
package com.dranoto.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranoto.sdk.PangSdkActivity;
import com.dranoto.sdk.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The public dialog API on an SDK screen (support fragments) and on a plain game activity (framework fragments). */
@RunWith(RobolectricTestRunner.class)
public class DialogApiTest {

    /** An SDK screen. */
    public static class Screen extends PangSdkActivity {
    }

    /**
     * Which values passed to the shared listener, in call order; DialogInterface uses -1 for the
     * positive, -2 for the negative and -3 for the neutral button.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            clicks.add(which);
        }
    };

    /** The dialog under the shared tag, after pending transactions ran. */
    private static Dialog shown(Activity host) {
        // Fragment commits are posted, so the looper must run before the tag lookup finds the
        // newest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // A FragmentActivity host is searched in its support fragment manager, any other activity
        // in the framework one, both under the same tag.
        if (host instanceof FragmentActivity) {
            return ((android.support.v4.app.DialogFragment) ((FragmentActivity) host).getSupportFragmentManager()
                    .findFragmentByTag(MessageDialogBuilder.tag)).getDialog();
        }
        return ((android.app.DialogFragment) host.getFragmentManager().findFragmentByTag(MessageDialogBuilder.tag)).getDialog();
    }

    /** The text of a view, or null when the view is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returning null for a hidden view lets assertTexts check that a skipped title or button
        // is not shown at all.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling after the click lets the dialog's handler and dismissal run before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertTexts(Dialog dialog, String... texts) {
        // texts must hold four entries in this order: title, message, positive, negative; null
        // expects the view hidden.
        int[] ids = {R.id.title, R.id.message, R.id.buttonPositive, R.id.buttonNegative};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], text(dialog, ids[i]));
        }
    }

    private void exercise(Activity host) {
        PangSdkDialog.showMessageDialog(host, "Title", "Message", "Yes", "No", listener);
        Dialog dialog = shown(host);
        assertTexts(dialog, "Title", "Message", "Yes", "No");
        click(dialog, R.id.buttonPositive);

        PangSdkDialog.showLocalizedDialog(host, R.string.dialog_network_error_title, R.string.dialog_network_error_msg,
                R.string.close, R.string.logout, listener);
        dialog = shown(host);
        // The resource ids resolve on the host, so the title and buttons are compared with the
        // English strings they give.
        assertTexts(dialog, "Network error", host.getString(R.string.dialog_network_error_msg), "Close", "Log out");
        // A dialog shown over it replaces it: nothing of the old one is kept; skipped texts show the defaults.
        PangSdkDialog.showMessageDialog(host, null, "Second", null, null, listener);
        Dialog second = shown(host);
        assertFalse(dialog.isShowing());
        assertTexts(second, null, "Second", "OK", null);
        // A cancel is not a button click, yet for clicks to read [-1, -2, -3] at the end, it must
        // reach the listener as -2.
        second.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout custom = new LinearLayout(host);
        TextView neutral = new TextView(host);
        neutral.setId(R.id.buttonNeutral);
        custom.addView(neutral);
        // showDialog takes any view; its child with the buttonNeutral id must be wired to the
        // listener, as the -3 from its click shows.
        PangSdkDialog.showDialog(host, custom, listener);
        click(shown(host), R.id.buttonNeutral);
        // -1 comes from the first positive click, -2 from cancelling Second and -3 from the
        // neutral button; the localized dialog, replaced unanswered, adds nothing.
        assertEquals("[-1, -2, -3]", clicks.toString());
    }

    @Test
    public void dialogsOnAnSdkScreen() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        exercise(screen);

        // Cleared after exercise so the list holds only the DialogHelper clicks.
        clicks.clear();
        // showMessage gives a message with only the default OK button; showDialogByResIds takes
        // message, positive and negative ids and shows no title.
        DialogHelper.showMessage(screen, "Hello", listener);
        Dialog dialog = shown(screen);
        assertTexts(dialog, null, "Hello", "OK", null);
        click(dialog, R.id.buttonPositive);
        DialogHelper.showDialogByResIds(screen, R.string.dialog_logout_ask_msg, R.string.logout, R.string.close, listener);
        dialog = shown(screen);
        assertTexts(dialog, null, "Do you want to log out?", "Log out", "Close");
        click(dialog, R.id.buttonNegative);
        assertEquals("[-1, -2]", clicks.toString());
    }

    @Test
    public void dialogsOnAPlainGameActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity game = controller.get();
        exercise(game);

        // A dialog asked for after the game saved its state still replaces the one showing.
        PangSdkDialog.showMessageDialog(game, null, "First", null, null, listener);
        shown(game);
        // Pausing and saving state puts the activity past onSaveInstanceState; the next show must
        // still replace First with Later.
        controller.pause().saveInstanceState(new Bundle());
        PangSdkDialog.showMessageDialog(game, null, "Later", null, null, listener);
        assertTexts(shown(game), null, "Later", "OK", null);
    }
}
