/*
 * Drives PangSdk initialization under Robolectric against a local HTTP server that serves a JSON
 * game-information object. setUp resets the session, the FCM token and the terms agreement; each
 * test then edits info and calls start, which restarts the server and resets PangSdk's state
 * before calling init. Results are read from the listener's events list, the screens started from
 * the game activity, log tags, and the requests the server received. Tests that need a failing or
 * slow server create their own HttpServer and point the dranoto.api.host property at it.
 */
package com.dranoto.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranoto.sdk.permission.PermissionActivity;
import com.dranoto.sdk.terms.TermsActivity;
import com.facebook.FacebookSdk;
import com.naver.glink.android.sdk.Glink;
import com.sun.net.httpserver.HttpServer;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class InitFlowTest {

    /**
     * Replaced by each start call; tearDown stops whichever server is current, so tests that run
     * their own server still assign this field.
     */
    private ApiServer server;
    /**
     * Game information the server returns; tests edit it before start to change what init
     * receives.
     */
    private JSONObject info;
    private Activity game;
    /**
     * Listener output in arrival order, either "completed" or "code message" for each error; start
     * clears it.
     */
    private final List<String> events = new ArrayList<>();
    private final PangSdk.PangSdkInitializeListener listener = new PangSdk.PangSdkInitializeListener() {
        @Override
        public void onCompleted() {
            events.add("completed");
        }

        @Override
        public void onError(int code, String message) {
            events.add(code + " " + message);
        }
    };

    /**
     * Clears the stored session, FCM token and agreement so no test inherits accepted terms or a
     * token from an earlier one; each test grants permissions itself when it needs them.
     */
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.session().clear();
        SdkTestSupport.session().setFcmToken(null);
        SdkTestSupport.prefs().setAgreement(false);
        info = SdkTestSupport.exampleGameInfo();
        game = SdkTestSupport.gameActivity();
    }

    @After
    public void tearDown() {
        // Every test either calls start or assigns server directly, so server is non-null here.
        server.stop();
    }

    /** (Re)starts the server on info and init on the game activity. */
    private void start() throws Exception {
        // Stopping the previous server lets a test call start again after editing info.
        if (server != null) {
            server.stop();
        }
        server = SdkTestSupport.startServer(info);
        events.clear();
        // Resetting the state means the new init does not begin from the state the previous run
        // left behind; waitCompleted later checks that it reached STATE_COMPLETED.
        PangSdk.getInstance().state = PangSdk.STATE_NONE;
        PangSdk.getInstance().init(game, listener);
    }

    private void waitCompleted() throws Exception {
        // Polls until the listener reports completion, then checks that the SDK's state agrees.
        SdkTestSupport.waitFor(() -> events.contains("completed"));
        assertEquals(PangSdk.STATE_COMPLETED, PangSdk.getInstance().state);
    }

    private Intent nextStarted(Class<?> screen) throws Exception {
        // A one-element array lets the lambda store the intent it found, because a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call sees the next screen
        // launched from the game activity.
        SdkTestSupport.waitFor(() -> (next[0] = shadowOf(game).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Runs the action, which must ask to exit the app (System.exit refused here). */
    public static void assertExits(Runnable action) {
        // Installs a security manager that allows every check except exit, so System.exit throws a
        // SecurityException carrying the status instead of ending the JVM; finally restores the
        // previous manager.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // fail throws an AssertionError, not a SecurityException, so an action that never
            // exits is reported rather than caught below.
            fail("no exit");
        } catch (SecurityException e) {
            // Only status 0 passes; any other exit status fails here.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }

    @Test
    public void initCompletesWithTheServersSettingsAndKeepsTheFcmToken() throws Exception {
        // With permissions granted and terms accepted in advance, init goes straight to the server
        // call without starting any screen.
        SdkTestSupport.grantPermissions();
        SdkTestSupport.acceptTerms(info);
        start();
        // The FCM token is set separately from completion, so the test waits for the token first.
        SdkTestSupport.waitFor(() -> SdkTestSupport.session().getFcmToken() != null);
        waitCompleted();

        assertEquals(Arrays.asList("completed"), events);
        // received("") must hold exactly one request for the whole init.
        assertEquals(1, server.received("").size());
        assertEquals(info.getJSONObject("facebook").getString("appID"), FacebookSdk.getApplicationId());
        assertTrue(FacebookSdk.isInitialized());
        // The token must begin with the FCM app id from info followed by a colon.
        assertTrue(SdkTestSupport.session().getFcmToken().startsWith(info.getJSONObject("fcm").getString("appID") + ":"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void missingFcmAppIdReportsError11000AndInitGoesOn() throws Exception {
        // Without the FCM app id, init reports 11000 first, still completes, and stores no token.
        info.getJSONObject("fcm").remove("appID");
        SdkTestSupport.grantPermissions();
        SdkTestSupport.acceptTerms(info);
        start();
        waitCompleted();

        assertEquals(Arrays.asList("11000 FCM api key or app id is null", "completed"), events);
        assertNull(SdkTestSupport.session().getFcmToken());
    }

    @Test
    public void failingOrUnreachableServerShowsNetworkErrorDialogWhoseButtonExits() throws Exception {
        // Port 0 takes any free port; this server answers every path with result 0 and a
        // maintenance message.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "{\"result\":0,\"message\":\"Under maintenance\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        server = SdkTestSupport.startServer(info); // only for tearDown
        // Points the SDK's API host at the failing server instead of the one startServer returned.
        System.setProperty("dranoto.api.host", "http://127.0.0.1:" + failing.getAddress().getPort());
        SdkTestSupport.grantPermissions();
        // Two rounds: in the first the server answers with result 0, logged as a server error;
        // after failing.stop the host is unreachable and a network error is logged. Both rounds
        // end in the same dialog.
        for (String logged : new String[] {"Server Error Code: 0 / Message: Under maintenance", "Network Error Code"}) {
            // Each round uses a fresh game activity, because the exit button finished the previous
            // one.
            Activity game = SdkTestSupport.gameActivity();
            PangSdk.getInstance().init(game, listener);
            Fragment[] fragment = new Fragment[1];
            // The dialog fragment is found by the tag, which is the builder's class name.
            SdkTestSupport.waitFor(() -> (fragment[0] = game.getFragmentManager()
                    .findFragmentByTag("com.dranoto.sdk.dialog.MessageDialogBuilder")) != null);
            Dialog dialog = ((DialogFragment) fragment[0]).getDialog();

            assertTrue(ShadowLog.getLogsForTag("PangSdkInitialImp").stream().anyMatch(log -> log.msg.startsWith(logged)));
            assertEquals(game.getString(R.string.dialog_network_error_msg), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
            assertEquals(game.getString(R.string.finish_game), ((TextView) dialog.findViewById(R.id.buttonPositive)).getText().toString());
            // The positive button both asks to exit with status 0 and finishes the game activity.
            assertExits(() -> dialog.findViewById(R.id.buttonPositive).performClick());
            assertTrue(game.isFinishing());
            failing.stop(0); // the next run finds nothing there
        }
        // Neither failure reaches the listener: there is no completion and no onError.
        assertTrue(events.isEmpty());
    }

    /** Starts init on a game activity that is then destroyed and collected; returns a weak reference to it. */
    private WeakReference<Activity> initOnAGoneActivity() {
        // setup takes the activity through create, start and resume, so init sees a live activity
        // before it is torn down.
        ActivityController<Activity> gone = Robolectric.buildActivity(Activity.class).setup();
        PangSdk.getInstance().init(gone.get(), listener);
        gone.pause().stop().destroy();
        // Only a weak reference leaves this method; once the controller is out of scope, the
        // activity can be collected.
        return new WeakReference<>(gone.get());
    }

    @Test
    public void gameInformationArrivingAfterTheGameActivityIsGoneEndsInitQuietly() throws Exception {
        SdkTestSupport.grantPermissions();
        // collected holds back the server's answer until the activity is gone; answered tells the
        // test that the answer has been written.
        CountDownLatch collected = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // The handler blocks here, keeping init's request pending until the test confirms
                // the activity was collected.
                collected.await();
                // A success body with result 1 and info as data, the same answer start's server
                // gives.
                byte[] body = new JSONObject().put("result", 1).put("message", "ok").put("data", info).toString().getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                exchange.close();
                answered.countDown();
            }
        });
        slow.start();
        server = SdkTestSupport.startServer(info); // only for tearDown
        System.setProperty("dranoto.api.host", "http://127.0.0.1:" + slow.getAddress().getPort());
        WeakReference<Activity> ref = initOnAGoneActivity();
        // System.gc runs on each poll until the weak reference clears; this passes only if nothing
        // still holds the activity strongly.
        SdkTestSupport.waitFor(() -> {
            System.gc();
            return ref.get() == null;
        });
        collected.countDown();
        // The answer is dropped: no terms screen on a missing activity, no settings kept, no callback.
        answered.await();
        // Waits for AsyncTask's pool to go idle and then drains the main looper, so any posted
        // handling of the answer has run before the checks.
        SdkTestSupport.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        slow.stop(0);
        // No game information was stored and the listener got nothing.
        assertNull(SdkTestSupport.session().getGameInfo());
        assertTrue(events.isEmpty());
    }

    @Test
    public void permissionScreenResumesInitOnlyWhenGranted() throws Exception {
        // Terms are accepted but permissions are not granted, so init starts the permission screen
        // first.
        SdkTestSupport.acceptTerms(info);
        start();
        // The first round denies and the second grants; both rounds must find a newly started
        // permission screen.
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            // Builds the screen from the intent the game activity started, as the platform would.
            PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, nextStarted(PermissionActivity.class)).setup().get();
            // Themed from R.xml.permission_theme through ThemeManager and PermissionTheme.
            assertEquals(R.style.DranoToTheme_Transparent, (int) shadowOf(screen).callGetThemeResId());
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            // The screen must ask for the two permissions under request code 3000.
            assertEquals(3000, request.requestCode);
            assertArrayEquals(new String[] {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"}, request.requestedPermissions);
            if (result == PackageManager.PERMISSION_GRANTED) {
                // Granting at the application level as well makes any later permission check pass.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            screen.onRequestPermissionsResult(3000, request.requestedPermissions, new int[] {result, result});
            assertTrue(screen.isFinishing());
            if (result == PackageManager.PERMISSION_DENIED) {
                // Stalled: init never went past the permissions; a new init asks again.
                assertTrue(ShadowLog.getLogsForTag("PangSdkInitialImp").isEmpty());
                // Calling init again without start keeps the same server and events, so the final
                // count still covers both rounds.
                PangSdk.getInstance().init(game, listener);
            }
        }
        waitCompleted();
        // Only one request in total: the denied round never reached the server.
        assertEquals(1, server.received("").size());
    }

    @Test
    public void termsScreenShowsOnFirstRunAndWhenATextChanges() throws Exception {
        SdkTestSupport.grantPermissions();
        start();
        // With no agreement stored, init starts the terms screen with the addresses from info.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, nextStarted(TermsActivity.class)).setup().get();
        assertEquals(info.getString("terms_of_service"), shadowOf((WebView) terms.findViewById(R.id.termsView)).getLastLoadedUrl());
        assertEquals(info.getString("privacy_policy"), shadowOf((WebView) terms.findViewById(R.id.privacyView)).getLastLoadedUrl());
        // Init waits on the screen, so the listener has heard nothing yet.
        assertTrue(events.isEmpty());
        // Accepting resumes init, which then completes and stores both addresses and the
        // agreement.
        terms.findViewById(R.id.btnAccept).performClick();
        waitCompleted();
        assertEquals(info.getString("terms_of_service"), SdkTestSupport.prefs().getTermsServiceUrl());
        assertEquals(info.getString("privacy_policy"), SdkTestSupport.prefs().getPrivacyPolicyUrl());
        assertTrue(SdkTestSupport.prefs().isAgreement());

        start(); // same texts: no screen
        waitCompleted();
        assertNull(shadowOf(game).getNextStartedActivity());

        // Changing only the privacy address is enough to start the terms screen again, and init
        // reports nothing until it is accepted.
        info.put("privacy_policy", "https://example.com/privacy/2");
        start();
        Intent intent = nextStarted(TermsActivity.class);
        assertEquals("https://example.com/privacy/2", intent.getStringExtra("extra_privacy_policy"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void naverCafeStartsOnlyWithCafeIdClientIdAndSecret() throws Exception {
        SdkTestSupport.grantPermissions();
        SdkTestSupport.acceptTerms(info);
        // With cafe_id removed, showNaverCafe leaves no Glink log, so the cafe was never set up.
        info.getJSONObject("naver").remove("cafe_id");
        start();
        waitCompleted();
        PangSdk.getInstance().showNaverCafe(game);
        assertTrue(ShadowLog.getLogsForTag("Glink").isEmpty());

        // With cafe_id back, init sets up the cafe with the client id and the cafe id.
        info.getJSONObject("naver").put("cafe_id", 1000001);
        start();
        waitCompleted();
        PangSdk.getInstance().showNaverCafe(game);
        assertTrue(Glink.isShowingHome());
        PangSdk.getInstance().hideNaverCafe(game);
        assertFalse(Glink.isShowingHome() || Glink.isShowingWidget());
        // The complete Glink log across both runs, in order; the first run added nothing.
        assertEquals(Arrays.asList("init example-naver-client-id 1000001", "startHome 1000001", "stop", "startWidget", "stopWidget"),
                ShadowLog.getLogsForTag("Glink").stream().map(log -> log.msg).collect(Collectors.toList()));
    }
}
