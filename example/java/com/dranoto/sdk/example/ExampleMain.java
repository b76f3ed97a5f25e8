/*
 * Runs the example end to end: it starts a local server from the game-info and server-config
 * files, points the SDK's API host, pay host and params file at that server through system
 * properties, then builds GameActivity under Robolectric, whose onCreate starts the channel SDK.
 * runUntilSettled then drives the main looper and polls for a stop condition, and main prints the
 * reason. pointAt writes a temporary copy of the params file for the activity to read. The server
 * is stopped in a finally block, so a failing setup or loop still stops it.
 */
package com.dranoto.sdk.example;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranoto.sdk.PangSdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example run (inside the Robolectric sandbox, see RobolectricMain): starts the API / pay
 * stand-in server, points the SDK at it, opens {@link GameActivity} and runs the main looper until
 * the SDK's init completes, fails, shows an error dialog or opens a screen (which waits for the
 * user), or 20 s pass; prints why it stopped.
 * Args: [gameInfoJson [paramsProperties [serverConfigJson]]], defaults example/game-info.json,
 * example/u8-params.properties, example/server-config.json.
 */
public class ExampleMain {

    /**
     * Wall-clock budget for runUntilSettled; the timeout message reports it in whole seconds
     * (20000 / 1000 = 20).
     */
    private static final long TIME_LIMIT_MS = 20 * 1000;

    public static void main(String[] args) throws Exception {
        // Arguments are positional, so a params file can only be given after a game-info file;
        // each missing one falls back to its default.
        File gameInfo = new File(args.length > 0 ? args[0] : "example/game-info.json");
        File params = new File(args.length > 1 ? args[1] : "example/u8-params.properties");
        File config = new File(args.length > 2 ? args[2] : "example/server-config.json");

        ApiServer server = ApiServer.start(0, gameInfo, config);
        try {
            System.out.println("server: " + server.url());
            System.setProperty("dranoto.api.host", server.url());
            System.setProperty("u8.pay.host", server.url());
            // Must be set before the activity is built below, because GameActivity.onCreate reads
            // this property to find its params file.
            System.setProperty(GameActivity.PARAMS_PROPERTY, pointAt(params, server.url()).getPath());
            // Sends log output to stdout; runUntilSettled still reads the captured entries through
            // ShadowLog separately.
            ShadowLog.stream = System.out;

            Application application = RuntimeEnvironment.getApplication();
            ShadowApplication shadowApplication = shadowOf(application);
            // Normal permissions are granted at install.
            shadowApplication.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);

            // setup() drives the activity through create, start and resume, so the SDK's init
            // begins here, on the calling thread.
            Robolectric.buildActivity(GameActivity.class).setup();
            // Reached only after setup returns; any exception skips this print but still stops the
            // server.
            System.out.println("stopped: " + runUntilSettled(shadowApplication));
        } finally {
            server.stop();
        }
    }

    /**
     * A copy of the params file whose PAY_Order_URL keeps its path but points at the server.
     */
    private static File pointAt(File paramsFile, String serverUrl) throws Exception {
        Properties properties = new Properties();
        InputStream input = new FileInputStream(paramsFile);
        try {
            properties.load(input);
        } finally {
            input.close();
        }
        String orderUrl = properties.getProperty("PAY_Order_URL");
        String path = orderUrl == null ? "/pay/order" : new URI(orderUrl).getRawPath();
        properties.setProperty("PAY_Order_URL", serverUrl + path);

        // The copy is deleted when the JVM exits; its path is what the params system property
        // carries.
        File copy = File.createTempFile("u8-params", ".properties");
        copy.deleteOnExit();
        OutputStream output = new FileOutputStream(copy);
        try {
            properties.store(output, "PAY_Order_URL pointed at the stand-in server");
        } finally {
            output.close();
        }
        return copy;
    }

    /**
     * Runs the main looper until something ends the run; returns why.
     */
    private static String runUntilSettled(ShadowApplication shadowApplication) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
        while (System.currentTimeMillis() < deadline) {
            // Runs the main-looper tasks that are due now; the short sleep that follows gives
            // background threads time to post their results back.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);

            boolean screenOpened = false;
            // Drains every started intent in this pass, so each screen is printed once. The screen
            // check comes last, so completion, an init error or a dialog found in the same pass
            // takes priority.
            for (Intent started; (started = shadowApplication.getNextStartedActivity()) != null;) {
                System.out.println("screen: " + (started.getComponent() != null ? started.getComponent().getClassName() : started));
                screenOpened = true;
            }
            // state is volatile, so this polling thread sees the value written elsewhere.
            if (PangSdk.getInstance().state == PangSdk.STATE_COMPLETED) {
                return "init completed";
            }
            // Rescans all entries for the channel SDK's tag on each pass and returns the first
            // message that starts with "Init Error".
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("U8ImplFLYouSDK")) {
                if (item.msg.startsWith("Init Error")) {
                    return item.msg;
                }
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the most recently created dialog is checked, and it counts only while it is
            // showing.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return "dialog: " + texts(dialog.getWindow().getDecorView());
            }
            if (screenOpened) {
                return "a screen opened (it waits for the user)";
            }
        }
        return "time limit of " + (TIME_LIMIT_MS / 1000) + " s reached";
    }

    /**
     * The texts shown in a view tree, joined by " | ".
     */
    private static String texts(View view) {
        // Recursion: a TextView contributes its text only when it is shown and non-empty; a
        // ViewGroup joins its children's non-empty results with " | "; any other view gives "".
        // For example, a title "Error", a hidden TextView and a button "OK" give "Error | OK".
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.isShown() && text != null && text.length() > 0 ? text.toString() : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    if (all.length() > 0) all.append(" | ");
                    all.append(text);
                }
            }
        }
        return all.toString();
    }
}
