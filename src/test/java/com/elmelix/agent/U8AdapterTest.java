/*
 * Tests the U8 channel adapter U8ImplFLYouSDK running on top of the SDK. start() is shared with
 * U8PayTest. It serves example game info from a local API server and clears the login session, the
 * login type and any Google sign-in. It then resets the PangSdk and adapter states and loads
 * params from example/u8-params.properties, with PAY_Order_URL aimed at the server plus any
 * key/value overrides. Finally it inits U8SDK and the adapter and waits for the SDK's init to
 * complete. Results are read from the requests the server received and from Robolectric's per-tag
 * log messages through logs(). login() drives the login screen through a Google sign-in.
 */
package com.elmelix.agent;

import static com.dranoto.sdk.SdkTestSupport.prefs;
import static com.dranoto.sdk.SdkTestSupport.session;
import static com.dranoto.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.customer_service.CsActivity;
import com.dranoto.sdk.login.LoginActivity;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.login.LoginTest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.u8.sdk.ActivityCallbackAdapter;
import com.u8.sdk.SDKParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.plugin.U8IsBind;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class U8AdapterTest {

    /**
     * The adapter is a singleton whose state outlives each test, which is why start() sets it back
     * to StateDefault.
     */
    private final U8ImplFLYouSDK u8 = U8ImplFLYouSDK.getInstance();
    private ApiServer server;
    private Activity game;

    /** The messages logged under the tag. */
    static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        // ShadowLog keeps every item logged under the tag; only the message text is kept here, in
        // logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /** The example's SDK params pointed at the server, with these key/value changes. */
    static SDKParams params(ApiServer server, String... changes) throws Exception {
        Properties p = new Properties();
        // The path is relative, so it resolves against the working directory the tests run in.
        try (InputStream in = new FileInputStream("example/u8-params.properties")) {
            p.load(in);
        }
        p.setProperty("PAY_Order_URL", server.url() + "/pay/order");
        // Overrides are read in pairs, key then value; for example params(server,
        // "onestorePackageName", pkg) sets one property. An odd count throws
        // ArrayIndexOutOfBoundsException. Pairs are applied after PAY_Order_URL, so they can
        // replace it, as U8PayTest does.
        for (int i = 0; i < changes.length; i += 2) {
            p.setProperty(changes[i], changes[i + 1]);
        }
        return new SDKParams(p);
    }

    /** Starts the stand-in server, then the adapter as the host does (GameActivity), nobody logged in; waits for the SDK's init. */
    static ApiServer start(Activity game, String... changes) throws Exception {
        JSONObject info = SdkTestSupport.exampleGameInfo();
        ApiServer server = SdkTestSupport.startServer(info);
        SdkTestSupport.grantPermissions();
        SdkTestSupport.acceptTerms(info);
        // Session, login type and Google sign-in are all cleared so that init sees nobody logged
        // in.
        session().clear();
        prefs().setLoginType(0);
        GoogleSignIn.getClient(game, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        PangSdk.getInstance().state = PangSdk.STATE_NONE;
        U8ImplFLYouSDK.getInstance().setState(U8ImplFLYouSDK.SDKState.StateDefault);
        SDKParams params = params(server, changes);
        // U8SDK receives the params first; the adapter's initSDK then gets the same params object.
        U8SDK.getInstance().init(game, params);
        U8ImplFLYouSDK.getInstance().initSDK(game, params);
        waitFor(() -> PangSdk.getInstance().state == PangSdk.STATE_COMPLETED);
        return server;
    }

    @Before
    public void setUp() throws Exception {
        game = SdkTestSupport.gameActivity();
        // The game's package is this store's package: the AdBrix user carries the OneStore suffix.
        server = start(game, "onestorePackageName", game.getPackageName());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The adapter's login, signed in with Google on the selection; returns the login screen. */
    private LoginActivity login(String id) throws Exception {
        u8.login(game);
        // The adapter's login starts LoginActivity from the game activity, and that intent is used
        // to build the screen.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        a.findViewById(R.id.loginGoogle).performClick();
        LoginTest.signIn(a, LoginManager.GOOGLE, id);
        // The login screen finishes once the sign-in result is handled, so waiting for it ensures
        // the adapter has reported the login.
        waitFor(a::isFinishing);
        return a;
    }

    @Test
    public void initStartsTheSdkAndRegistersTheActivityCallbacks() throws Exception {
        assertEquals(U8ImplFLYouSDK.SDKState.StateInited, u8.getState());
        // One request on the "" path, which is the one made by init in setUp.
        assertEquals(1, server.received("").size());
        // App id and key come from the example params file.
        assertEquals("1001 example-app-key-0001", u8.getAppId() + " " + u8.getAppKey());

        // The host forwards its activity's new intent to the callbacks the adapter registered.
        Field field = U8SDK.class.getDeclaredField("activityCallback");
        // The field is private, so reflection is needed to reach the callback adapter the host
        // would call.
        field.setAccessible(true);
        ((ActivityCallbackAdapter) field.get(U8SDK.getInstance()))
                .onNewIntent(new Intent().putExtra("com.dranoto.sdk.EXTRA_PAYLOAD", "p1"));
        assertTrue(logs("U8ImplDouYouSDK").contains("onNewIntent"));
    }

    @Test
    public void loginReportsTheChannelLoginToU8() throws Exception {
        // Before init, login initializes instead.
        u8.setState(U8ImplFLYouSDK.SDKState.StateDefault);
        // From StateDefault, login only initializes: the state becomes inited, no screen starts,
        // and a second "" request follows the one from setUp.
        u8.login(game);
        assertEquals(U8ImplFLYouSDK.SDKState.StateInited, u8.getState());
        assertNull(shadowOf(game).getNextStartedActivity());
        waitFor(() -> server.received("").size() == 2);

        LoginActivity a = login("u8-user");
        // All three login buttons must be visible on the selection screen.
        for (int id : new int[]{R.id.loginGoogle, R.id.loginFaceBook, R.id.loginNaver}) {
            assertTrue(a.findViewById(id).isShown());
        }
        String json = "{\"u8sdk_channel_id\":\"7\",\"packagename\":\"com.dranoto.sdk\",\"appid\":\"1001\",\"token\":\""
                + session().getUserId() + "\"}";
        assertEquals(List.of("onResult 4 sid=;token=" + json, "onLoginResult " + json), logs("U8SDK"));
        assertEquals(U8ImplFLYouSDK.SDKState.StateLogined, u8.getState());

        // A null uid or a null token is ignored, so the log count stays at the two entries from
        // the login.
        u8.onLoginResult(null, "t", "s", "0");
        u8.onLoginResult("u1", null, "s", "0");
        assertEquals(2, logs("U8SDK").size());
        u8.onLoginResult("u1", "t1", "s1", "0");
        // With all four arguments the reported JSON carries the uid, the app key, the token and
        // the sign instead of the package name.
        assertEquals("onLoginResult {\"u8sdk_channel_id\":\"7\",\"uid\":\"u1\",\"appKey\":\"example-app-key-0001\","
                + "\"appid\":\"1001\",\"token\":\"t1\",\"sign\":\"s1\"}", logs("U8SDK").get(2));
    }

    @Test
    public void logoutEndsTheLoginAndExitAsksFirst() throws Exception {
        login("out-user");
        u8.logout();
        // Once directly, once through the SDK's logout callback.
        assertEquals(List.of("onLogout", "onLogout"), logs("U8SDK").subList(2, 4));
        assertFalse(LoginManager.getInstance().isLogin());
        assertEquals("login ", logs("AdBrixRm").get(0));

        // Exit does not quit at once; it shows a confirmation dialog, which appears after the
        // looper is idled.
        u8.exit();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) game.getFragmentManager().findFragmentByTag(LoginTest.DIALOG_TAG);
        assertEquals(game.getString(R.string.dialog_finish_game_ask_msg),
                ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString());
        SecurityManager before = System.getSecurityManager();
        // This security manager turns System.exit into a SecurityException carrying the status,
        // while allowing every other permission check, including the later reset of the previous
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            dialog.getDialog().findViewById(R.id.buttonPositive).performClick();
            // Reached only if the click returns without calling System.exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally, so a failed assertion cannot leave exits blocked for later
            // tests.
            System.setSecurityManager(before);
        }
        assertTrue(game.isFinishing());
    }

    /**
     * Fixed zone S1, role Hero and user u9; more is inserted inside the object after these fields,
     * so it must start with a comma.
     */
    private void role(String callType, String more) {
        u8.doSdkGetUserInfoByCP("{\"callType\":\"" + callType + "\",\"zonename\":\"S1\",\"rolename\":\"Hero\",\"UserID\":\"u9\"" + more + "}");
    }

    @Test
    public void roleEventsReachTheSdkAndAdBrix() throws Exception {
        login("role-user");
        role("createRole", "");
        // createRole leads to two tracking requests sent in the background, hence the wait for
        // both.
        waitFor(() -> server.received("/Tracking/UserData").size() == 1 && server.received("/Tracking/InTheChannel").size() == 1);
        assertEquals("S1", server.received("/Tracking/InTheChannel").get(0).getString("channel"));
        assertEquals("[\"S1\",\"Hero\"]", server.received("/Tracking/UserData").get(0).getJSONObject("data").getString("character_added"));

        role("enterServer", "");
        role("enterServer", "");
        // The AdBrix user is the user id followed by the app key and the store suffix: "u9" +
        // "example-app-key-0001" + "ONESTORE".
        String user = "u9example-app-key-0001ONESTORE";
        // Two enterServer calls log login twice but signUp only once, after the first login.
        assertEquals(List.of("characterCreated", "login " + user, "signUp UserId {\"u9\":\"" + user + "\"}", "login " + user),
                logs("AdBrixRm"));
        assertTrue(logs("Glink").contains("startHome 1000001"));

        role("exitServer", "");
        waitFor(() -> server.received("/Tracking/LeaveChannel").size() == 1);

        role("kehu", "");
        assertEquals(CsActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // Of levels 1, 3 and 10, only 1 and 10 produce AdBrix level events, while AppEventsLogger
        // logs all three.
        for (int level : new int[]{1, 3, 10}) {
            role("levelUp", ",\"rolelevel\":\"" + level + "\"");
        }
        // Indices 4 and 5 follow the four messages logged by the create and the two enters.
        assertEquals(List.of("event level_1", "event level_10"), logs("AdBrixRm").subList(4, 6));
        assertEquals(3, logs("AppEventsLogger").size());

        // Each flag change waits for its request, so the two arrive in order.
        role("closeNight", "");
        // The preference changes at once, while the server update follows in the background.
        assertFalse(prefs().isPushReceiveNight());
        waitFor(() -> server.received("/UpdatePushFlag").size() == 1);
        assertFalse(server.received("/UpdatePushFlag").get(0).getBoolean("push_allow_nighttime"));
        role("openNight", "");
        assertTrue(prefs().isPushReceive() && prefs().isPushReceiveNight());
        waitFor(() -> server.received("/UpdatePushFlag").size() == 2);
    }

    @Test
    public void realNameCheckAnswersThroughTheChannelPlugin() {
        assertFalse(U8IsBind.getInstance().isSupport("isBindIdCard"));
        assertFalse(U8IsBind.getInstance().isBindIdCard());
        U8IsBind.getInstance().init();
        assertTrue(U8IsBind.getInstance().isSupport("isBindIdCard"));
        assertFalse(U8IsBind.getInstance().isSupport("other"));
        assertEquals(u8.isBindIdCard(game), U8IsBind.getInstance().isBindIdCard());
    }
}
