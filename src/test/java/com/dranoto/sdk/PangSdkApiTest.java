/*
 * Drives PangSdk's public calls against a locally started ApiServer and checks what reaches the
 * listeners, the preferences, the server and the Robolectric log. setUp starts one server with the
 * example game information and clears the session token, so each test begins logged out; tests
 * that need a session call SdkTestSupport.login first. Every server started through start is kept
 * in servers and stopped in tearDown, including the extra ones sdkLogIsPostedOnlyWithTheDebugFlag
 * starts. Listener callbacks append strings to events, and the waits poll that list while idling
 * the main looper, since answers arrive asynchronously.
 */
package com.dranoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.ApiServer;

/** Push flags, the game finish dialog and the SDK log through PangSdk. */
@RunWith(RobolectricTestRunner.class)
public class PangSdkApiTest {

    private final List<ApiServer> servers = new ArrayList<>();
    /**
     * Listener outcomes in arrival order, as "success", "code message" or "finish"; a fresh list
     * per test, so each test's first event is at index 0.
     */
    private final List<String> events = new ArrayList<>();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = start(SdkTestSupport.exampleGameInfo());
        SdkTestSupport.session().setSessionToken(null);
    }

    @After
    public void tearDown() {
        for (ApiServer each : servers) {
            each.stop();
        }
    }

    private ApiServer start(JSONObject gameInfo) throws Exception {
        ApiServer started = SdkTestSupport.startServer(gameInfo);
        servers.add(started);
        return started;
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        SdkTestSupport.waitFor(condition);
    }

    private Callable<Boolean> eventCount(final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return events.size() == n;
            }
        };
    }

    private void updatePushFlags(boolean daytime, boolean nighttime) throws Exception {
        // Waits from the current size, so consecutive calls each wait for exactly one more event;
        // a listener that never calls back fails the wait after ten seconds.
        int before = events.size();
        PangSdk.getInstance().updatePushFlags(daytime, nighttime, new PangSdk.OnUpdatePushFlagListener() {
            public void onSuccess() {
                events.add("success");
            }

            public void onError(int code, String message) {
                events.add(code + " " + message);
            }
        });
        waitFor(eventCount(before + 1));
    }

    @Test
    public void pushFlagsAreStoredSentAndCarriedByTheNextLogin() throws Exception {
        SdkTestSupport.login();
        updatePushFlags(false, true);
        assertEquals("success", events.get(0));
        // isPushReceive holds the daytime flag and isPushReceiveNight the nighttime flag, here
        // false and true as passed.
        assertFalse(SdkTestSupport.prefs().isPushReceive());
        assertTrue(SdkTestSupport.prefs().isPushReceiveNight());
        JSONObject sent = server.received("/UpdatePushFlag").get(0);
        assertEquals(SdkTestSupport.session().getSessionToken(), sent.getString("user_token"));
        assertFalse(sent.getBoolean("push_allow_daytime"));
        assertTrue(sent.getBoolean("push_allow_nighttime"));

        // The server's error, and no session at all, reach the listener; the flags are stored all the same.
        SdkTestSupport.session().setSessionToken("unknown");
        updatePushFlags(true, true);
        assertEquals("0 Unknown user_token", events.get(1));
        SdkTestSupport.session().setSessionToken(null);
        updatePushFlags(false, false);
        assertEquals("1220 Empty user_token, need login", events.get(2));
        // The call failed with 1220, yet nighttime is now false: the (false, false) flags were
        // stored anyway.
        assertFalse(SdkTestSupport.prefs().isPushReceiveNight());

        // The next login carries the FCM token as push_id and the flags last stored, (false,
        // false), not the (false, true) the server last accepted.
        SdkTestSupport.session().setFcmToken("fcm-1");
        SdkTestSupport.login();
        JSONObject device = server.getLastLoginDevice();
        assertEquals("fcm-1", device.getString("push_id"));
        assertFalse(device.getBoolean("push_allow_daytime"));
        assertFalse(device.getBoolean("push_allow_nighttime"));
    }

    /** The finish dialog on a plain game activity (framework fragments). */
    private DialogFragment finishDialog(final Activity game) {
        // onFinish records the press, then calls gameFinish on the same activity.
        PangSdk.getInstance().showGameFinishDialog(game, new PangSdk.OnGameFinishDialogListener() {
            public boolean onFinish() {
                events.add("finish");
                PangSdk.getInstance().gameFinish(game);
                return true;
            }
        });
        // Idling runs pending main-looper work so the dialog fragment is added before the lookup;
        // findFragmentByTag gives null if nothing is added under that tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) game.getFragmentManager().findFragmentByTag("com.dranoto.sdk.dialog.MessageDialogBuilder");
    }

    @Test
    public void gameFinishDialogFinishesOnlyOnTheFinishButton() throws Exception {
        SdkTestSupport.login();
        Activity game = SdkTestSupport.gameActivity();
        DialogFragment dialog = finishDialog(game);
        assertEquals("Do you want to quit the game?", ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString());
        assertEquals("Cancel", ((TextView) dialog.getDialog().findViewById(R.id.buttonNegative)).getText().toString());
        dialog.getDialog().findViewById(R.id.buttonNegative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel dismisses without calling onFinish, so nothing was recorded.
        assertTrue(events.isEmpty());

        dialog = finishDialog(game);
        TextView finish = (TextView) dialog.getDialog().findViewById(R.id.buttonPositive);
        assertEquals("Quit game", finish.getText().toString());
        finish.performClick();
        // onFinish ran exactly once, from the positive button.
        assertEquals("[finish]", events.toString());
        // gameFinish leaves the channel and closes the cafe.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.received("/Tracking/LeaveChannel").size() == 1;
            }
        });
        // The entry checked is the second one logged under tag Glink.
        assertEquals("stopWidget", ShadowLog.getLogsForTag("Glink").get(1).msg);
    }

    @Test
    public void sdkLogIsPostedOnlyWithTheDebugFlag() throws Exception {
        // With sdk_log_flag 0x20 the message passed to log ends up in the server's SDK logs.
        JSONObject gameInfo = SdkTestSupport.exampleGameInfo().put("sdk_log_flag", 0x20);
        server = start(gameInfo);
        SdkTestSupport.initSdk(SdkTestSupport.gameActivity(), gameInfo);
        PangSdk.getInstance().log("posted");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.getSdkLogs().contains("posted");
            }
        });

        gameInfo = SdkTestSupport.exampleGameInfo().put("sdk_log_flag", 0x1f);
        server = start(gameInfo);
        // initSdk waits for STATE_COMPLETED, which the first init already reached; without this
        // reset that wait would end before init runs against the new server.
        PangSdk.getInstance().state = PangSdk.STATE_NONE;
        SdkTestSupport.initSdk(SdkTestSupport.gameActivity(), gameInfo);
        PangSdk.getInstance().log("local");
        // No condition can wait for a post that must not happen, so the test sleeps 300 ms and
        // idles once before checking that nothing arrived.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.getSdkLogs().isEmpty());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PangSdk");
        // With 0x1f the message is only written to the Android log, as the newest entry under tag
        // PangSdk.
        assertEquals("local", logs.get(logs.size() - 1).msg);
    }
}
