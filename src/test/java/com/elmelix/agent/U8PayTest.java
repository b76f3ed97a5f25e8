/*
 * Tests pay and pay query through the adapter on the OneStore store screen. setUp calls
 * f.clearPurchases(), then starts the adapter through U8AdapterTest.start with the game's package
 * as onestorePackageName. It then logs in and reports a login result for user u-1. pay sends an
 * order to PAY_Order_URL and starts OneStoreActivity, which runStore runs. After a successful buy,
 * the receipt goes to /sdk_order and a second screen consumes it. payQuery starts the same screens
 * and sends owned purchases to /sdk_query. tearDown sets f.payer back to f.UNPAID and the pay
 * state to Finished, because the adapter singleton keeps both across tests.
 */
package com.elmelix.agent;

import static com.dranoto.sdk.SdkTestSupport.waitFor;
import static com.elmelix.agent.U8AdapterTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.a.b.a.f;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.billing.onestore.OneStoreActivity;
import com.dranoto.sdk.billing.onestore.OneStoreBillingTest;
import com.u8.sdk.PayParams;
import com.u8.sdk.U8SDK;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/** Pay and pay query on the OneStore stand-in: the application's package names OneStore, the game's is the params' OneStore package. */
@RunWith(RobolectricTestRunner.class)
@Config(application = OneStoreBillingTest.OneStoreGame.class)
public class U8PayTest {

    private final U8ImplFLYouSDK u8 = U8ImplFLYouSDK.getInstance();
    private ApiServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        f.clearPurchases();
        game = SdkTestSupport.gameActivity();
        server = U8AdapterTest.start(game, "onestorePackageName", game.getPackageName());
        SdkTestSupport.login();
        u8.onLoginResult("u-1", "t", "s", "0");
    }

    @After
    public void tearDown() {
        f.payer = f.UNPAID;
        u8.setPayState(U8ImplFLYouSDK.PayState.Finished);
        server.stop();
    }

    /**
     * Store ids are the product id with a prefix; for example "gold_100" gives
     * "onestore.gold_100", which the billing payload is checked against.
     */
    private PayParams params(String productId, int price) {
        PayParams p = new PayParams();
        p.gameId = "g1";
        p.setPrice(price);
        p.setProductId(productId);
        p.setServerId("s1");
        p.setServerName("S1");
        p.setRoleId("r1");
        p.setRoleName("Hero");
        p.setGoogleId("google." + productId);
        p.setOnestoreID("onestore." + productId);
        p.setAdbrixID("adbrix." + productId);
        return p;
    }

    /** Runs the store screen the adapter starts next. */
    private void runStore() throws Exception {
        // A one-element array holds the intent found inside the lambda, since
        // getNextStartedActivity removes it when returning it.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        Robolectric.buildActivity(OneStoreActivity.class, started[0]).setup();
    }

    private void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void payOrdersBuysVerifiesAndConsumes() throws Exception {
        u8.pay(game, params("gold_100", 1100));
        // A progress dialog shows while the order is made and is gone once the store screen has
        // run.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        runStore();
        assertFalse(progress.isShowing());
        JSONObject order = server.received("/pay/order").get(0);
        // extra_data joins the game id, the user u-1 reported in setUp, the role id and the role
        // name with '|'.
        assertEquals("{\"appid\":\"1001\",\"extra_data\":\"g1|u-1|r1|Hero\",\"product_id\":\"gold_100\",\"serverid\":\"s1\"}",
                order.getJSONObject("data").toString());
        assertEquals("7", order.getString("type"));
        // With f.payer still at f.UNPAID, this first buy ends in the adapter's "Purchase fail."
        // log, after the payload request was sent.
        waitFor(() -> logs("U8ImplFLYouSDK").contains("Purchase fail."));
        JSONObject payload = server.received("/BillingPayload").get(0);
        assertEquals("onestore.gold_100", payload.getString("productID"));
        assertEquals("{\"o\":\"order-1\",\"c\":\"S1\"}", payload.getJSONObject("payload").toString());

        // Replaces the payer with one that accepts every purchase, so the second pay goes through.
        f.payer = new f.Payer() {
            @Override
            public boolean pay(String productId, String developerPayload) {
                return true;
            }
        };
        u8.pay(game, params("gold_100", 1100));
        // The first screen buys and the second consumes the purchase.
        runStore();
        // The consume screen starts once the pay platform answered the receipt's order id.
        runStore();
        JSONObject sent = server.received("/sdk_order").get(0);
        assertEquals("1001 com.dranoto.sdk", sent.getString("appid") + " " + sent.getString("packagename"));
        JSONObject receipt = new JSONObject(sent.getJSONObject("plain").getString("receipt"));
        assertEquals("onestore.gold_100", receipt.getString("productId"));
        waitFor(() -> !logs("AdBrixRm").isEmpty());
        // order-2 is the second order the server handed out; the log also carries the AdBrix id
        // and the price of 1100.
        assertEquals("purchase order-2 adbrix.gold_100 100 Gold 1100.0 x1 KR_KRW ChargeGold discount=0.0 delivery=0.0 MobilePayment",
                logs("AdBrixRm").get(0));
        // Consumed: nothing owned is left for a query.
        u8.payQuery(game);
        // With nothing owned, the query needs only one screen and sends no /sdk_query.
        runStore();
        waitFor(() -> logs("U8ImplFLYouSDK").contains("payQuery QueryResultnull"));
        assertEquals(0, server.received("/sdk_query").size());
    }

    @Test
    public void payStopsOnNoPriceARunningPayAndServerErrors() throws Exception {
        // A zero price stops the pay before any progress dialog is shown.
        u8.pay(game, params("gold_100", 0));
        assertNull(ShadowDialog.getLatestDialog());
        // A pay while the order is running is refused and sends nothing.
        u8.pay(game, params("unknown", 1100));
        u8.pay(game, params("gold_100", 1100));
        assertEquals("正在支付", ShadowToast.getTextOfLatestToast());

        // The order for the unknown product fails on the server, and only that one order was sent.
        waitForToast("服务器扣款异常,可再次点击购买项重试");
        assertEquals(1, server.received("/pay/order").size());

        // The socket takes a free loopback port and is closed at the end of the try, so the pay
        // that follows connects to a port nothing listens on.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            U8SDK.getInstance().init(game, U8AdapterTest.params(server, "PAY_Order_URL", "http://127.0.0.1:" + closed.getLocalPort() + "/pay/order"));
        }
        u8.pay(game, params("gold_100", 1100));
        waitForToast("请求sdk服务器异常");
        // The failed order frees the next pay too.
        int toasts = ShadowToast.shownToastCount();
        // After the failed request the next pay is not refused as running; it reaches the same
        // connection error.
        u8.pay(game, params("gold_100", 1100));
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
        assertEquals("请求sdk服务器异常", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void payQueryConsumesWhatThePlatformAnswers() throws Exception {
        // The purchase is recorded before the query, and its order id is what the query must send.
        String orderId = f.recordPurchase("onestore.gold_500", "earlier").b();
        // payQuery is reached here through the callType JSON; one screen queries the purchase and
        // a second consumes it.
        u8.doSdkGetUserInfoByCP("{\"callType\":\"payQuery\"}");
        runStore();
        runStore();
        JSONObject sent = server.received("/sdk_query").get(0);
        assertEquals(orderId, sent.getJSONObject("plain").getJSONArray("receipt").getJSONObject(0).getString("orderId"));

        // Consumed; nothing owned sends nothing.
        u8.payQuery(game);
        runStore();
        waitFor(() -> logs("U8ImplFLYouSDK").contains("payQuery QueryResultnull"));
        assertEquals(1, server.received("/sdk_query").size());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
