/*
 * Drives the SDK's init through its notices screen under Robolectric. initWithNotices serves game
 * info carrying the given notices from a local API server and runs PangSdk init from a game
 * activity. It then builds the NoticesActivity that init starts. dialog() idles the main looper
 * and looks up the message dialog fragment by its tag, text() reads that dialog's text views, and
 * webView() searches a dialog's view tree for the page a URL notice loads. The tests check that a
 * text notice and then a URL notice show in that order, and that init completes only once both are
 * confirmed. They also check that an Exit-type notice on its own ends the app with neither
 * listener callback.
 */
package com.dranoto.sdk.notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranoto.sdk.InitFlowTest;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    /**
     * Created by initWithNotices, so every test must call it before tearDown, or server.stop()
     * throws a NullPointerException.
     */
    private ApiServer server;
    private Activity game;
    /**
     * Filled by the init listener with "completed" or "error <code>", so tests can assert both the
     * order of callbacks and that none arrived.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        server.stop();
    }

    /** Inits the SDK on game information with these notices and opens the notices screen it starts. */
    private NoticesActivity initWithNotices(String global, String gameNotice) throws Exception {
        // JSONObject.putOpt skips a null value, so a null global notice leaves the global_notice
        // key out of the game info entirely.
        JSONObject info = SdkTestSupport.exampleGameInfo()
                .putOpt("global_notice", global == null ? null : new JSONObject(global)).put("game_notice", new JSONObject(gameNotice));
        server = SdkTestSupport.startServer(info);
        SdkTestSupport.grantPermissions();
        SdkTestSupport.acceptTerms(info);
        game = SdkTestSupport.gameActivity();
        // The SDK singleton keeps its state between tests, so it is reset here so that every test
        // runs init from the same starting state.
        PangSdk.getInstance().state = PangSdk.STATE_NONE;
        PangSdk.getInstance().init(game, new PangSdk.PangSdkInitializeListener() {
            @Override
            public void onCompleted() {
                events.add("completed");
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the check must store it in the
        // same call that tests it for null.
        SdkTestSupport.waitFor(() -> (next[0] = shadowOf(game).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(NoticesActivity.class, next[0]).setup().get();
    }

    private static Dialog dialog(NoticesActivity screen) {
        // Idling runs the pending fragment transactions, so the dialog fragment exists before it
        // is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("com.dranoto.sdk.dialog.MessageDialogBuilder")).getDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The loop condition checks instanceof on every pass, so a view that is not a group skips
        // the loop and yields null. The search is depth-first and returns the first WebView it
        // finds.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void globalThenGameNoticeShowThenInitCompletes() throws Exception {
        NoticesActivity screen = initWithNotices(
                "{\"title\":\"Maintenance\",\"desc\":\"Tonight 2-4\",\"type\":\"Confirm\",\"format\":\"text\"}",
                "{\"title\":\"Event\",\"desc\":\"https://example.com/event\",\"type\":\"Confirm\",\"format\":\"url\"}");
        // The global notice is shown first; the game notice comes only after it is confirmed.
        Dialog text = dialog(screen);
        assertEquals("Maintenance", text(text, R.id.title));
        assertEquals("Tonight 2-4", text(text, R.id.desc));
        assertEquals(screen.getString(android.R.string.ok), text(text, R.id.buttonPositive));
        text.findViewById(R.id.buttonPositive).performClick();

        // A notice in url format is shown as an AlertDialog whose decor view holds a WebView
        // loading the desc value.
        AlertDialog url = (AlertDialog) dialog(screen);
        WebView page = webView(url.getWindow().getDecorView());
        assertNotNull(page);
        assertEquals("https://example.com/event", shadowOf(page).getLastLoadedUrl());
        // Neither listener callback has fired while a notice is still open.
        assertTrue(events.isEmpty());
        url.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run before the screen and the SDK state are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("completed"), events);
        assertEquals(PangSdk.STATE_COMPLETED, PangSdk.getInstance().state);
    }

    @Test
    public void gameNoticeAloneOfTypeExitEndsWith9999AndExitsTheApp() throws Exception {
        NoticesActivity screen = initWithNotices(null,
                "{\"title\":\"Closed\",\"desc\":\"Service ended\",\"type\":\"Exit\",\"format\":\"text\"}");
        Dialog exit = dialog(screen);
        assertEquals("Closed", text(exit, R.id.title));
        assertEquals(screen.getString(R.string.finish_game), text(exit, R.id.buttonPositive));
        // The Exit button ends the app, so the click is run through InitFlowTest.assertExits
        // rather than called directly.
        InitFlowTest.assertExits(() -> exit.findViewById(R.id.buttonPositive).performClick());

        assertTrue(screen.isFinishing());
        assertTrue(game.isFinishing());
        assertTrue(events.isEmpty());
    }
}
