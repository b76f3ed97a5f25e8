package com.dranoto.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.dranoto.sdk.network.vo.RequestLogin;
import com.dranoto.sdk.util.PreferenceStore;
import com.dranoto.sdk.util.SdkHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/**
 * Shared steps of the tests: the stand-in server with the example's game information, waiting on
 * the main looper, and the SDK's session and preferences.
 */
public final class SdkTestSupport extends SdkHelper {

    /** The example's game information, which tests change before starting the server. */
    public static JSONObject exampleGameInfo() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("example/game-info.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Starts the stand-in server with this game information and points the SDK and the pay platform at it. */
    public static ApiServer startServer(JSONObject gameInfo) throws Exception {
        File file = File.createTempFile("game-info", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), gameInfo.toString().getBytes(StandardCharsets.UTF_8));
        ApiServer server = ApiServer.start(0, file, new File("example/server-config.json"));
        System.setProperty("dranoto.api.host", server.url());
        System.setProperty("u8.pay.host", server.url());
        return server;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** Grants the permissions the manifest asks for, as Android does at install. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** Marks the terms of this game information as accepted, so init does not stop on the terms screen. */
    public static void acceptTerms(JSONObject gameInfo) {
        prefs().setTermsServiceUrl(gameInfo.optString("terms_of_service"));
        prefs().setPrivacyPolicyUrl(gameInfo.optString("privacy_policy"));
        prefs().setAgreement(true);
    }

    /** A game activity, started and resumed. */
    public static Activity gameActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Initializes the SDK on the activity (permissions granted, terms accepted, no notices) and waits until it completes. */
    public static void initSdk(Activity activity, JSONObject gameInfo) throws Exception {
        grantPermissions();
        acceptTerms(gameInfo);
        PangSdk.getInstance().init(activity, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PangSdk.getInstance().state == PangSdk.STATE_COMPLETED;
            }
        });
    }

    /** A logged-in session: sends a /Login and keeps the user token the server answers, which it returns. */
    public static String login() throws Exception {
        final RequestLogin login = new RequestLogin("guest", "device-1", null);
        login.execute(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.getData() != null;
            }
        });
        session().setSessionToken(login.getData().getUserToken());
        return login.getData().getUserToken();
    }

    public static GameSession session() {
        return getGameSession();
    }

    public static PreferenceStore prefs() {
        return preferenceStore();
    }
}
