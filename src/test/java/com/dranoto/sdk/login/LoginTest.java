/*
 * Covers LoginManager from the game activity to the server: provider selection on LoginActivity,
 * provider sign-in screens finished by signIn, the /Login, /Recover and /withdraw bodies recorded
 * by ApiServer, and the LoginStateCallback events kept in events. setUp resets everything through
 * startSdk and installs the callback, so each test starts logged out with no stored login type.
 * The static helpers are shared with CustomerServiceTest. Tests that need other server answers
 * either edit the game info and restart, or point the SDK at the fake HttpServer through a system
 * property.
 */
package com.dranoto.sdk.login;

import static com.dranoto.sdk.SdkTestSupport.prefs;
import static com.dranoto.sdk.SdkTestSupport.session;
import static com.dranoto.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.view.LoadingDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.nhn.android.naverlogin.OAuthLogin;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The tag under which SDK dialogs are found in either fragment manager.
     */
    public static final String DIALOG_TAG = "com.dranoto.sdk.dialog.MessageDialogBuilder";
    /**
     * Login types here are 1 << n for index n of BUTTONS and NAMES, giving 1, 2 and 4; 7 combines
     * all three, and the selection then shows every button.
     */
    private static final int[] BUTTONS = {R.id.loginGoogle, R.id.loginFaceBook, R.id.loginNaver};
    /** The provider names, in the order of BUTTONS. */
    private static final String[] NAMES = {"google", "facebook", "naver"};

    /**
     * Callback events as strings such as login <id>, logout or error <code> <msg>; tests compare
     * the last one or the whole list.
     */
    private final List<String> events = new ArrayList<>();
    private ApiServer server;
    /**
     * Set only by answerWith; tearDown stops it when present.
     */
    private HttpServer fake;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = SdkTestSupport.gameActivity();
        server = startSdk(game, SdkTestSupport.exampleGameInfo());
        // Installed after startSdk, so events holds only what each test itself causes.
        LoginManager.getInstance().setLoginStateCallback(new LoginManager.LoginStateCallback() {
            public void onLogin(String userId) { events.add("login " + userId); }
            public void onLogout() { events.add("logout"); }
            public void onError(int code, String msg) { events.add("error " + code + " " + msg); }
        });
    }

    @After
    public void tearDown() {
        server.stop();
        if (fake != null) {
            fake.stop(0);
        }
    }

    /** Starts the stand-in server and initializes the SDK afresh: nobody logged in, no provider signed in. */
    public static ApiServer startSdk(Activity game, JSONObject gameInfo) throws Exception {
        // Each provider is signed out as well as the session cleared, so no sign-in kept from an
        // earlier test can log in silently.
        ApiServer server = SdkTestSupport.startServer(gameInfo);
        session().clear();
        prefs().setLoginType(0);
        GoogleSignIn.getClient(game, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        com.facebook.login.LoginManager.getInstance().logOut();
        OAuthLogin.getInstance().logoutAndDeleteToken(game);
        // Resetting state to STATE_NONE lets initSdk run again with this game info.
        PangSdk.getInstance().state = PangSdk.STATE_NONE;
        SdkTestSupport.initSdk(game, gameInfo);
        return server;
    }

    /** LoginManager.login on the game, and the login screen it starts. */
    public static LoginActivity open(Activity game, int type) {
        LoginManager.getInstance().login(game, type);
        // getNextStartedActivity consumes the login screen's start from the game's queue; setup
        // runs the screen through onResume.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /** Finishes the provider's stand-in sign-in screen: the account id signs in, null cancels. */
    public static void signIn(LoginActivity a, int type, String id) {
        // Idling first lets the login screen start the provider's sign-in screen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(a);
        if (type == LoginManager.NAVER) {
            // Naver's sign-in is its own activity, built and finished with the result;
            // RESULT_CANCELED without data is a user cancel.
            com.nhn.android.naverlogin.StandInLoginActivity screen = Robolectric.buildActivity(
                    com.nhn.android.naverlogin.StandInLoginActivity.class, shadow.getNextStartedActivity()).setup().get();
            screen.finishWith(id == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, id == null ? null : new Intent().putExtra("id", id));
            return;
        }
        // Google and Facebook are started for result, and the result is delivered back to the
        // login screen.
        Intent screen = shadow.getNextStartedActivityForResult().intent;
        // The same start also sits in the plain started-activity queue; draining it keeps later
        // getNextStartedActivity checks from seeing it.
        shadow.getNextStartedActivity();
        shadow.receiveResult(screen, id == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, id == null ? null
                : new Intent().putExtra(type == LoginManager.GOOGLE ? "id" : "user_id", id).putExtra("email", id + "@example.com"));
    }

    /** Logs in with Google from the selection and waits until the login screen closes. */
    public static void loginWithGoogle(Activity game, String id) throws Exception {
        // 7 asks for all three providers, so the selection shows and the Google button can be
        // clicked.
        LoginActivity a = open(game, 7);
        a.findViewById(R.id.loginGoogle).performClick();
        signIn(a, LoginManager.GOOGLE, id);
        // The login ends asynchronously, so callers wait for the screen to finish before reading
        // session state.
        waitFor(a::isFinishing);
    }

    /** The SDK dialog showing on the screen, or null. */
    public static DialogFragment shown(FragmentActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        // A fragment still found by tag but no longer added counts as no dialog.
        return f != null && f.isAdded() ? f : null;
    }

    public static String text(FragmentActivity a, int viewId) {
        // text and click assume a dialog is showing; with none, shown returns null and the call
        // throws.
        return ((TextView) shown(a).getDialog().findViewById(viewId)).getText().toString();
    }

    public static void click(FragmentActivity a, int viewId) {
        shown(a).getDialog().findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject last(String path) {
        List<JSONObject> bodies = server.received(path);
        // The latest body recorded for the path; throws if the path was never requested.
        return bodies.get(bodies.size() - 1);
    }

    private String lastEvent() {
        return events.get(events.size() - 1);
    }

    @Test
    public void loginNeedsInitAndAType() {
        GetGameInformation.Data info = session().getGameInfo();
        // Without game information, login shows the need-init message; the game is a plain
        // activity, so the dialog sits in the framework fragment manager.
        session().setGameInfo(null);
        LoginManager.getInstance().login(game, 7);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.DialogFragment dialog = (android.app.DialogFragment) game.getFragmentManager().findFragmentByTag(DIALOG_TAG);
        assertEquals(game.getString(R.string.dialog_need_init_first_msg),
                ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString());
        assertNull(shadowOf(game).getNextStartedActivity());

        session().setGameInfo(info);
        // A fresh activity keeps the first case's dialog out of the second check: type 0 must
        // start nothing and show nothing.
        Activity other = SdkTestSupport.gameActivity();
        LoginManager.getInstance().login(other, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(other).getNextStartedActivity());
        assertNull(other.getFragmentManager().findFragmentByTag(DIALOG_TAG));
    }

    @Test
    public void eachProviderLogsInFromTheSelectionThenFromTheStoredType() throws Exception {
        // These push settings must reach the device block of each /Login body as daytime true and
        // nighttime false.
        prefs().setPushReceive(true);
        prefs().setPushReceiveNight(false);
        for (int n = 0; n < 3; n++) {
            // n = 0, 1, 2 gives types 1, 2, 4 and ids google-user, facebook-user, naver-user.
            int type = 1 << n;
            String id = NAMES[n] + "-user";
            LoginActivity a = open(game, 7);
            assertEquals(View.VISIBLE, a.findViewById(R.id.loginSelectLayout).getVisibility());
            for (int button : BUTTONS) {
                assertEquals(View.VISIBLE, a.findViewById(button).getVisibility());
            }
            a.findViewById(BUTTONS[n]).performClick();
            signIn(a, type, id);
            waitFor(a::isFinishing);

            JSONObject sent = last("/Login");
            assertEquals(NAMES[n], sent.getString("platform"));
            assertEquals(id, sent.getString("platformID"));
            // Naver sends its access token in the email field.
            assertEquals(type == LoginManager.NAVER ? OAuthLogin.getInstance().getAccessToken(game) : id + "@example.com", sent.getString("email"));
            JSONObject device = sent.getJSONObject("device");
            assertEquals(session().getFcmToken(), device.getString("push_id"));
            assertTrue(device.getBoolean("push_allow_daytime"));
            assertFalse(device.getBoolean("push_allow_nighttime"));
            // The server must hold the account as normal, and the callback must report the user id
            // the session now holds.
            assertEquals("normal", server.getAccountState(session().getUserId()));
            assertEquals("login " + session().getUserId(), lastEvent());
            assertTrue(LoginManager.getInstance().isLogin());
            assertEquals(type, prefs().getLoginType());

            // The stored type logs in with the provider's kept sign-in: no selection, no sign-in screen.
            LoginActivity again = open(game, 7);
            // A selection hidden from the start shows that the stored type was used.
            assertEquals(View.GONE, again.findViewById(R.id.loginSelectLayout).getVisibility());
            waitFor(again::isFinishing);
            assertNull(shadowOf(again).getNextStartedActivity());
            // Each round adds two /Login requests and two events, e.g. after round n = 1 there are
            // 4 of each.
            assertEquals(2 * n + 2, server.received("/Login").size());
            assertEquals(id, last("/Login").getString("platformID"));
            assertEquals(2 * n + 2, events.size());
            // Clearing the stored type makes the next round show the selection again.
            prefs().setLoginType(0);
        }
    }

    @Test
    public void withdrawnAccountReturnsOrStops() throws Exception {
        loginWithGoogle(game, "w-user");
        String account = session().getUserId();
        for (boolean returning : new boolean[]{true, false}) {
            // With takeOver true the SDK keeps the login, so the stored Google type drives the
            // next open without the selection.
            LoginManager.getInstance().withdraw(game, withdrawal(true));
            waitFor(() -> "withdraw".equals(server.getAccountState(account)));
            LoginActivity a = open(game, 7);
            // The server answers the login with a withdrawn account, and the return dialog is
            // awaited.
            waitFor(() -> shown(a) != null);
            assertEquals(a.getString(R.string.dialog_withdraw_login_title), text(a, R.id.title));
            assertEquals(a.getString(R.string.return_withdraw), text(a, R.id.buttonPositive));
            // Round one returns the account and round two declines; round two's withdraw works
            // because round one ended logged in.
            click(a, returning ? R.id.buttonPositive : R.id.buttonNegative);
            waitFor(a::isFinishing);
            if (returning) {
                assertEquals(account, last("/Recover").getString("user_token"));
                assertEquals("normal", server.getAccountState(account));
                assertEquals("login " + account, lastEvent());
                assertEquals(LoginManager.GOOGLE, prefs().getLoginType());
            } else {
                // Only round one sent /Recover; declining reports error 400 and clears the stored
                // type.
                assertEquals(1, server.received("/Recover").size());
                assertEquals("error 400 login fail [google, null]", lastEvent());
                assertEquals(0, prefs().getLoginType());
            }
        }
    }

    /** A stored Google login meeting each other server answer. */
    private LoginActivity failedLogin() throws Exception {
        // The stored Google type logs in silently with the Google sign-in kept from
        // loginWithGoogle, so the screen goes straight to the server's answer and its dialog.
        prefs().setLoginType(LoginManager.GOOGLE);
        LoginActivity a = open(game, 7);
        waitFor(() -> shown(a) != null);
        return a;
    }

    /** Points the SDK at a server answering every request with this body. */
    private void answerWith(String body) throws Exception {
        // Port 0 takes a free loopback port; every path gets the same body with status 200 and its
        // exact byte length.
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", x -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        fake.start();
        // Later SDK requests go to the fake server through this property.
        System.setProperty("dranoto.api.host", "http://127.0.0.1:" + fake.getAddress().getPort());
    }

    @Test
    public void otherServerAnswersEndTheLogin() throws Exception {
        loginWithGoogle(game, "b-user");
        // block makes the server refuse this Google account with the given reason, which appears
        // as the message and is reported with code 500.
        server.block("google", "b-user", "Cheating");
        LoginActivity a = failedLogin();
        assertEquals("Cheating", text(a, R.id.message));
        assertEquals("error 500 login fail [google, Cheating]", lastEvent());
        assertEquals(0, prefs().getLoginType());
        // A refused login clears the stored type and leaves no session token.
        assertNull(session().getSessionToken());
        click(a, R.id.buttonPositive);
        assertTrue(a.isFinishing());

        // A successful result with state dormant still fails the login: the generic error message
        // and code 300.
        answerWith("{\"result\":1,\"message\":\"ok\",\"data\":{\"user_token\":\"t\",\"account_id\":\"a\",\"state\":\"dormant\"}}");
        a = failedLogin();
        assertEquals(a.getString(R.string.dialog_login_error_msg), text(a, R.id.message));
        assertEquals("error 300 login fail [google, dormant]", lastEvent());
        assertEquals(0, prefs().getLoginType());
        assertNull(session().getSessionToken());

        fake.stop(0);
        // The socket takes a free port and closes at the end of the try block, leaving a port with
        // no listener, so the request cannot connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("dranoto.api.host", "http://127.0.0.1:" + closed.getLocalPort());
        }
        a = failedLogin();
        assertEquals(a.getString(R.string.dialog_network_error_msg), text(a, R.id.message));
        assertEquals("error 0 login fail [google, null]", lastEvent());
        // A network failure reports code 0 but keeps the stored Google type, unlike the server
        // refusals.
        assertEquals(LoginManager.GOOGLE, prefs().getLoginType());
        click(a, R.id.buttonPositive);
        assertTrue(a.isFinishing());

        // A rejected login ends the provider's session first, then asks before reporting.
        answerWith("{\"result\":2,\"message\":\"Try again later\"}");
        a = failedLogin();
        assertEquals("Try again later", text(a, R.id.message));
        assertEquals("logout", lastEvent());
        assertEquals(0, prefs().getLoginType());
        // A failing silentSignIn shows that the Google sign-in was ended as well.
        assertFalse(GoogleSignIn.getClient(game, GoogleSignInOptions.DEFAULT_SIGN_IN).silentSignIn().isSuccessful());
        click(a, R.id.buttonPositive);
        // The error event follows only the dialog's positive click.
        assertEquals("error 2 login fail [google, Try again later]", lastEvent());
        assertTrue(a.isFinishing());
    }

    /** Whether the login screen's loading dialog is showing. */
    private static boolean loading() {
        // The latest dialog Robolectric recorded; a showing LoadingDialog means a sign-in is
        // pending.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof LoadingDialog && d.isShowing();
    }

    @Test
    public void cancelledSignInGivesBackTheSelection() throws Exception {
        server.stop();
        // Restarted with an sdk_log_flag in the game info; this test later waits for the cancel
        // lines in the server's SDK log.
        server = startSdk(game, SdkTestSupport.exampleGameInfo().put("sdk_log_flag", 0x20));

        // Stored Facebook login without a cached token: onCancel clears the stored login before the screen opens.
        prefs().setLoginType(LoginManager.FACE_BOOK);
        // The failed stored login must clear this earlier session token.
        session().setSessionToken("earlier");
        LoginActivity a = open(game, 7);
        assertEquals(0, prefs().getLoginType());
        assertNull(session().getSessionToken());
        // The loading dialog stays up while the Facebook screen is open and goes once the cancel
        // arrives.
        assertTrue(loading());
        signIn(a, LoginManager.FACE_BOOK, null);
        assertFalse(loading());
        a.findViewById(R.id.btnClose).performClick();
        assertTrue(a.isFinishing());

        // The next login shows the selection. A user cancel on each sign-in screen reaches onLogout,
        // which gives the selection back.
        a = open(game, 7);
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginSelectLayout).getVisibility());
        for (int n = 0; n < 3; n++) {
            a.findViewById(BUTTONS[n]).performClick();
            // During a sign-in the Naver button, checked as an example, is disabled; the cancel
            // enables it again.
            assertFalse(a.findViewById(R.id.loginNaver).isEnabled());
            signIn(a, 1 << n, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(a.findViewById(R.id.loginNaver).isEnabled());
            assertFalse(loading());
            // Each cancel is logged as a fixed prefix plus the provider's name; the wait polls the
            // server's SDK log for that line.
            String line = "로그인 취소 " + NAMES[n];
            waitFor(() -> server.getSdkLogs().contains(line));
        }
        assertFalse(a.isFinishing());
        // No cancel sent a login request or reached the callback.
        assertEquals(0, server.received("/Login").size());
        assertTrue(events.isEmpty());

        // After three cancels the selection still works: a Naver sign-in logs in and gives the
        // only event.
        a.findViewById(R.id.loginNaver).performClick();
        signIn(a, LoginManager.NAVER, "after-cancel");
        waitFor(a::isFinishing);
        assertEquals("after-cancel", last("/Login").getString("platformID"));
        assertEquals(List.of("login " + session().getUserId()), events);
    }

    @Test
    public void logoutSignsOutAndClearsTheSession() throws Exception {
        loginWithGoogle(game, "l-user");
        events.clear();
        LoginManager.getInstance().logout(game);
        assertEquals(List.of("logout"), events);
        assertFalse(LoginManager.getInstance().isLogin());
        assertNull(session().getUserId());
        assertEquals(0, prefs().getLoginType());
        assertFalse(GoogleSignIn.getClient(game, GoogleSignInOptions.DEFAULT_SIGN_IN).silentSignIn().isSuccessful());

        // A second logout while logged out adds no event.
        LoginManager.getInstance().logout(game);
        assertEquals(1, events.size());
    }

    /**
     * onWithdraw returns takeOver: true keeps the login, false lets the SDK log out, as
     * withdrawLogsOutUnlessTheGameTakesOver checks.
     */
    private LoginManager.OnWithdrawCallback withdrawal(boolean takeOver) {
        return new LoginManager.OnWithdrawCallback() {
            public boolean onWithdraw() {
                events.add("withdrawn");
                return takeOver;
            }

            public void onError(int code, String msg) {
                events.add("withdraw error " + code + " " + msg);
            }
        };
    }

    @Test
    public void withdrawLogsOutUnlessTheGameTakesOver() throws Exception {
        loginWithGoogle(game, "d-user");
        String token = session().getSessionToken();
        LoginManager.getInstance().withdraw(game, withdrawal(true));
        waitFor(() -> lastEvent().equals("withdrawn"));
        // The /withdraw body carries the session token from before the call.
        assertEquals(token, last("/withdraw").getString("user_token"));
        assertEquals("withdraw", server.getAccountState(session().getUserId()));
        assertTrue(LoginManager.getInstance().isLogin());

        LoginManager.getInstance().withdraw(game, withdrawal(false));
        waitFor(() -> lastEvent().equals("logout"));
        assertFalse(LoginManager.getInstance().isLogin());
        assertEquals(0, prefs().getLoginType());

        LoginManager.getInstance().withdraw(game, withdrawal(false));
        // With no session token the SDK reports 1220 without a request, so /withdraw stays at 2.
        assertEquals("withdraw error 1220 Empty user_token, need login", lastEvent());
        assertEquals(2, server.received("/withdraw").size());

        // A withdraw the server refuses reaches onError.
        session().setSessionToken("stale");
        LoginManager.getInstance().withdraw(game, withdrawal(false));
        // The unknown token reaches the server, whose refusal arrives as code 0.
        waitFor(() -> lastEvent().equals("withdraw error 0 Unknown user_token"));
    }

    @Test
    public void naverWithoutClientSettingsReportsOneErrorAndOpensNothing() throws Exception {
        server.stop();
        JSONObject info = SdkTestSupport.exampleGameInfo();
        info.getJSONObject("naver").remove("client_id");
        // Without client_id, Naver login cannot start: a login error dialog, no screen, and
        // exactly one error 100 event.
        server = startSdk(game, info);
        LoginActivity a = open(game, 7);
        a.findViewById(R.id.loginNaver).performClick();
        assertEquals(a.getString(R.string.dialog_login_error_msg), text(a, R.id.message));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(List.of("error 100 login fail [naver, init fail.]"), events);
    }
}
