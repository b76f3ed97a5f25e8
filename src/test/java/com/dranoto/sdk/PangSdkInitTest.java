package com.dranoto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PangSdkInitTest {

    private ApiServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void initOnTheExampleGameInformationCompletes() throws Exception {
        JSONObject gameInfo = SdkTestSupport.exampleGameInfo();
        server = SdkTestSupport.startServer(gameInfo);
        SdkTestSupport.grantPermissions();
        SdkTestSupport.acceptTerms(gameInfo);
        final List<String> events = new ArrayList<>();

        Activity game = SdkTestSupport.gameActivity();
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
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains("completed");
            }
        });

        assertEquals(PangSdk.STATE_COMPLETED, PangSdk.getInstance().state);
        assertEquals(1, server.received("").size());
        assertNotNull(SdkTestSupport.session().getGameInfo().getSdkPublickey());
        // No SDK screen was needed: permissions granted, terms accepted, no notices.
        assertNull(org.robolectric.Shadows.shadowOf(game).getNextStartedActivity());
    }
}
