/*
 * Shared test bodies for billing: each concrete subclass supplies its store's billing activity,
 * market name and hooks on the store's purchase state, and Robolectric runs the inherited tests
 * under that subclass's application package. Before each test, start stops any earlier server,
 * resets the store, starts a new server, initializes the SDK on a fresh activity and logs in. A
 * billing call on PurchaseManager starts the store's activity from game; run builds that activity
 * from the started intent and polls until the callback fills Got. Sealed results are checked by
 * sending them back to the server's pay paths through open, which returns the plain JSON the
 * server recorded.
 */
package com.dranoto.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.billing.BillingCallback.ConsumeResult;
import com.dranoto.sdk.billing.BillingCallback.PurchaseResult;
import com.dranoto.sdk.billing.BillingCallback.QueryResult;
import com.u8.sdk.utils.BMUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ApiServer;

/**
 * Purchase, query and consume through PurchaseManager.getInstance() on a store stand-in and the
 * stand-in server; each store's test class runs these with its own application package.
 */
public abstract class StoreBillingCases {

    protected ApiServer server;
    protected Activity game;

    /** The store's billing screen. */
    protected abstract Class<? extends Activity> screen();

    /** The market name the store sends. */
    protected abstract String market();

    /** Makes the store stand-in paid or unpaid. */
    protected abstract void setPaid(boolean paid);

    /** Seeds an owned purchase of the product and returns its JSON. */
    protected abstract String own(String productId);

    /** Forgets the owned purchases and makes the store unpaid again. */
    protected abstract void resetStore();

    @Before
    public void setUp() throws Exception {
        start(0);
    }

    @After
    public void tearDown() {
        resetStore();
        server.stop();
    }

    /** A fresh server with this SDK log flag, the SDK initialized on it and a user logged in. */
    protected void start(int logFlag) throws Exception {
        // A test may call start again with another log flag; the previous server is stopped first,
        // so one server from this class runs at a time.
        if (server != null) {
            server.stop();
        }
        resetStore();
        JSONObject gameInfo = SdkTestSupport.exampleGameInfo().put("sdk_log_flag", logFlag);
        server = SdkTestSupport.startServer(gameInfo);
        game = SdkTestSupport.gameActivity();
        // initSdk waits for STATE_COMPLETED; without this reset the state left by an earlier test
        // would end that wait before init against this server finishes.
        PangSdk.getInstance().state = PangSdk.STATE_NONE;
        SdkTestSupport.initSdk(game, gameInfo);
        SdkTestSupport.login();
    }

    /** Keeps the result a callback received. */
    public static class Got<T> implements BillingCallback<T> {
        /**
         * Null until onResult runs; run polls for non-null, so a callback delivering null would
         * time out after ten seconds.
         */
        T result;

        @Override
        public void onResult(T result) {
            this.result = result;
        }
    }

    /** Runs the billing screen the manager started and waits for the result. */
    protected <T> T run(Got<T> got) throws Exception {
        // The next intent recorded on game's shadow is the one the manager's billing call just
        // started.
        return run(got, shadowOf(game).getNextStartedActivity());
    }

    protected <T> T run(final Got<T> got, Intent started) throws Exception {
        // setup takes the screen through create, start and resume; the result then reaches the
        // callback while waitFor idles the main looper.
        Robolectric.buildActivity(screen(), started).setup();
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return got.result != null;
            }
        });
        return got.result;
    }

    protected PurchaseResult purchase() throws Exception {
        Got<PurchaseResult> got = new Got<>();
        PurchaseManager.getInstance().purchase(game, "gold_100", "dev-1", "ch-1", got);
        return run(got);
    }

    protected QueryResult query() throws Exception {
        Got<QueryResult> got = new Got<>();
        PurchaseManager.getInstance().queryConsumable(game, got);
        return run(got);
    }

    protected ConsumeResult consume(ConsumableReceipt receipt) throws Exception {
        Got<ConsumeResult> got = new Got<>();
        PurchaseManager.getInstance().consume(game, receipt, got);
        return run(got);
    }

    /** Sends the envelope to the pay platform's path, which opens it, and returns what it held. */
    protected JSONObject open(String path, String envelope) throws Exception {
        JSONObject sealed = new JSONObject(envelope);
        String[] parts = {"1", sealed.getString("key"), sealed.getString("data"), "com.example.game"};
        // The sign is the md5 of appid "1", key, data and package name concatenated, followed by
        // the example app key; each parameter is then sent base64-encoded and URL-encoded.
        String url = server.url() + path + "?sign=" + BMUtils.md5(parts[0] + parts[1] + parts[2] + parts[3] + "example-app-key-0001");
        String[] names = {"appid", "key", "data", "packagename"};
        for (int i = 0; i < 4; i++) {
            url += "&" + names[i] + "=" + URLEncoder.encode(Base64.getEncoder().encodeToString(parts[i].getBytes("UTF-8")), "UTF-8");
        }
        // Opening the stream issues the GET; the body is ignored and only the server's record of
        // the request is read.
        new URL(url).openStream().close();
        List<JSONObject> got = server.received(path);
        // The latest request on that path holds the "plain" object the server opened.
        return got.get(got.size() - 1).getJSONObject("plain");
    }

    @Test
    public void purchaseFailsUnpaidAndSucceedsPaidWithTheSealedBillingToken() throws Exception {
        PurchaseResult unpaid = purchase();
        // With the store unpaid the purchase ends with response 1 and the cancel message.
        assertEquals(1, unpaid.getResponse());
        assertEquals("User canceled: purchase not paid", unpaid.getMessage());

        setPaid(true);
        PurchaseResult paid = purchase();
        assertTrue(paid.isSuccess());
        List<JSONObject> payloads = server.received("/BillingPayload");
        // Index 1, because the unpaid attempt above already sent the first /BillingPayload.
        JSONObject sent = payloads.get(1);
        assertEquals(SdkTestSupport.session().getSessionToken(), sent.getString("user_token"));
        assertEquals(market(), sent.getString("market"));
        assertEquals("gold_100", sent.getString("productID"));
        // o carries the third purchase argument "dev-1" and c the fourth, "ch-1".
        assertEquals("{\"o\":\"dev-1\",\"c\":\"ch-1\"}", sent.getJSONObject("payload").toString());
        JSONObject plain = open("/sdk_order", paid.getPurchaseResult());
        // The sealed result holds the same billing_token the SDK sent, and its receipt's
        // developerPayload is that payload as a string.
        assertEquals(sent.getString("billing_token"), plain.getString("billing_token"));
        JSONObject receipt = new JSONObject(plain.getString("receipt"));
        assertEquals("gold_100", receipt.getString("productId"));
        assertEquals(sent.getJSONObject("payload").toString(), receipt.getString("developerPayload"));
        // The log flag is 0: nothing went to the SDK log.
        assertEquals(0, server.getSdkLogs().size());
    }

    @Test
    public void purchaseReportsLoginServerAndParameterErrors() throws Exception {
        SdkTestSupport.session().setSessionToken(null);
        PurchaseResult result = purchase();
        assertEquals(1002, result.getResponse());
        // Without a session the response is 1002 and the message joins code 1220 and its text with
        // a colon.
        assertEquals("1220:Empty user_token, need login", result.getMessage());

        // Not logged in: nothing was sent.
        assertEquals(0, server.received("/BillingPayload").size());

        SdkTestSupport.session().setSessionToken("unknown-token");
        result = purchase();
        // An unknown token comes back as response 1001 with 0:Unknown user_token as the message.
        assertEquals("1001 0:Unknown user_token", result.getResponse() + " " + result.getMessage());

        // Missing intent extras and an empty receipt: error 2.
        Got<PurchaseResult> got = new Got<>();
        PurchaseManager.getInstance().purchase(game, "gold_100", "dev-1", "ch-1", got);
        Intent started = shadowOf(game).getNextStartedActivity();
        // Removing extra_channel before the screen runs makes it report 2 Parameter is null.
        started.removeExtra("extra_channel");
        result = run(got, started);
        assertEquals("2 Parameter is null", result.getResponse() + " " + result.getMessage());
        // An empty ConsumableReceipt is rejected with the same code 2.
        assertEquals(2, consume(new ConsumableReceipt()).getResponse());
    }

    @Test
    public void queryAnswersNothingOrTheSealedOwnedPurchases() throws Exception {
        QueryResult none = query();
        assertTrue(none.isSuccess());
        // Nothing owned gives success with a null result, not an empty envelope.
        assertNull(none.getQueryResult());

        String first = own("gold_100");
        String second = own("gold_500");
        QueryResult owned = query();
        assertTrue(owned.isSuccess());
        JSONObject plain = open("/sdk_query", owned.getQueryResult());
        assertEquals(market(), plain.getString("market"));
        assertEquals(SdkTestSupport.session().getSessionToken(), plain.getString("user_token"));
        JSONArray receipts = plain.getJSONArray("receipt");
        assertEquals(2, receipts.length());
        // Receipts come back in the order they were seeded; both sides pass through JSONObject so
        // their key order matches.
        assertEquals(new JSONObject(first).toString(), receipts.getJSONObject(0).toString());
        assertEquals(new JSONObject(second).toString(), receipts.getJSONObject(1).toString());
    }

    @Test
    public void consumeOnlyPurchasesWhoseOrderIdMatches() throws Exception {
        String gold100 = new JSONObject(own("gold_100")).getString("orderId");
        String gold500 = new JSONObject(own("gold_500")).getString("orderId");
        String gold1000 = new JSONObject(own("gold_1000")).getString("orderId");

        // gold_100 matches despite the upper-cased order id, gold_500 matches and gold_1000
        // carries a wrong order id, so 2 of the 3 entries are consumed.
        ConsumableReceipt receipt = new ConsumableReceipt("gold_100", gold100.toUpperCase())
                .put("gold_500", gold500).put("gold_1000", "other-order");
        assertEquals(2, consume(receipt).getConsumedCount());

        Got<ConsumeResult> got = new Got<>();
        // The overload taking a product id and an order id consumes the one purchase left.
        PurchaseManager.getInstance().consume(game, "gold_1000", gold1000, got);
        ConsumeResult one = run(got);
        assertTrue(one.isSuccess());
        assertEquals(1, one.getConsumedCount());

        // Nothing owned matches any more.
        ConsumeResult none = consume(receipt);
        // All three owned purchases are now consumed, so the same receipt gets 12 Invalid product
        // id.
        assertEquals("12 Invalid product id", none.getResponse() + " " + none.getMessage());
    }
}
