package com.dranoto.sdk.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.SdkTestSupport;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.ApiServer;

/** Channel heartbeat, level up and character tracking. One server and one login serve the class (the tracker keeps its token). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackingTest {

    static final String BEAT = "/Tracking/InTheChannel";
    static ApiServer server;
    static String token;
    static int beatBase;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = SdkTestSupport.startServer(SdkTestSupport.exampleGameInfo());
        }
        SdkTestSupport.session().setSessionToken(null);
        beatBase = count(BEAT);
    }

    /** A logged-in session: a token the stand-in server gave to a /Login. */
    static void login() throws Exception {
        if (token == null) {
            token = SdkTestSupport.login();
        }
        SdkTestSupport.session().setSessionToken(token);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        SdkTestSupport.waitFor(condition);
    }

    static int count(String path) {
        return server.received(path).size();
    }

    /** Waits until the server got n heartbeats and the SDK handled their answers. */
    static void beats(final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                int answers = 0;
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PangSdk")) {
                    answers += item.msg.startsWith("in the channel") ? 1 : 0;
                }
                return count(BEAT) == n && answers == n - beatBase;
            }
        });
    }

    /** Advances the main looper's clock, then gives a request it started time to arrive. */
    static void idleFor(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void channelHeartbeatFollowsServerForegroundAndLeave() throws Exception {
        // Before login every call is ignored: no request, no Facebook event, no handler with an empty token.
        PangSdk.getInstance().enterChannel("early");
        PangSdk.getInstance().leaveChannel();
        PangSdk.getInstance().notifyLevelUp(9);
        PangSdk.getInstance().notifyChangedCharacterName("s1", "early");
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").isEmpty());

        login();
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        server.setNextsec(-1);
        PangSdk.getInstance().enterChannel("ch1");
        beats(1);
        JSONObject first = server.received(BEAT).get(0);
        assertEquals(token, first.getString("user_token"));
        assertEquals("ch1", first.getString("channel"));
        assertEquals(0, count("/Tracking/LeaveChannel") + count("/Tracking/UserData"));

        // -1: the fallback interval, 180..419 s.
        server.setNextsec(30);
        idleFor(179);
        assertEquals(1, count(BEAT));
        idleFor(241);
        beats(2);

        // 30 s; with the game paused over 500 ms no heartbeat goes out, and back in front one loop
        // resumes at the last interval, over two cycles.
        for (int cycle = 0; cycle < 2; cycle++) {
            int before = count(BEAT);
            game.pause();
            idleFor(100);
            assertEquals(before, count(BEAT));
            game.resume();
            idleFor(29);
            assertEquals(before, count(BEAT));
            idleFor(1);
            beats(before + 1);
            idleFor(30);
            beats(before + 2);
        }

        // 0: stop.
        server.setNextsec(0);
        idleFor(30);
        beats(7);
        server.setNextsec(30);
        idleFor(1200);
        assertEquals(7, count(BEAT));

        // Entering again while a heartbeat waits replaces it, so one loop goes on.
        PangSdk.getInstance().enterChannel("ch2");
        beats(8);
        assertEquals("ch2", server.received(BEAT).get(7).getString("channel"));
        PangSdk.getInstance().enterChannel("ch2");
        beats(9);
        idleFor(30);
        beats(10);

        // Leaving sends LeaveChannel with the token and drops the pending heartbeat, also on a
        // return to the foreground.
        PangSdk.getInstance().leaveChannel();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count("/Tracking/LeaveChannel") == 1;
            }
        });
        assertEquals(token, server.received("/Tracking/LeaveChannel").get(0).getString("user_token"));
        idleFor(120);
        game.pause();
        idleFor(100);
        game.resume();
        idleFor(120);
        assertEquals(10, count(BEAT));
    }

    @Test
    public void characterAddedIsSentAsUserData() throws Exception {
        login();
        PangSdk.getInstance().notifyChangedCharacterName("s1", "Hero");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count("/Tracking/UserData") == 1;
            }
        });
        JSONObject body = server.received("/Tracking/UserData").get(0);
        assertEquals(token, body.getString("user_token"));
        assertEquals("{\"character_added\":[\"s1\",\"Hero\"]}", body.getJSONObject("data").toString());
    }

    @Test
    public void levelUpLogsEventThenSendsRisingLevelsAfterAThirdOfTheInterval() throws Exception {
        login();
        server.setNextsec(60);
        int beatsBefore = count(BEAT);
        int sentBefore = count("/Tracking/UserData");
        PangSdk.getInstance().enterChannel("ch1");
        beats(beatsBefore + 1);

        PangSdk.getInstance().notifyLevelUp(5);
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("AppEventsLogger");
        assertEquals("logEvent fb_mobile_level_achieved {\"fb_level\":5}", events.get(events.size() - 1).msg);
        idleFor(19);
        assertEquals(sentBefore, count("/Tracking/UserData"));
        idleFor(1);
        List<JSONObject> sent = server.received("/Tracking/UserData");
        assertEquals(sentBefore + 1, sent.size());
        assertEquals(5, sent.get(sentBefore).getJSONObject("data").getInt("level"));

        // A level not above the last one sent is dropped.
        PangSdk.getInstance().notifyLevelUp(5);
        idleFor(20);
        PangSdk.getInstance().notifyLevelUp(4);
        idleFor(20);
        assertEquals(sentBefore + 1, count("/Tracking/UserData"));
        PangSdk.getInstance().notifyLevelUp(6);
        idleFor(20);
        assertEquals(6, server.received("/Tracking/UserData").get(sentBefore + 1).getJSONObject("data").getInt("level"));
    }
}
