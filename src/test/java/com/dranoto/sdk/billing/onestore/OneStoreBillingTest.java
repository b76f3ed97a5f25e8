/*
 * Runs the shared billing cases under an application whose package is
 * com.dranoto.sdk.example.onestore, with OneStoreActivity as the billing screen and "onestore" as
 * the market. The store hooks work through static fields and methods of f, which resetStore
 * returns to UNPAID, no recorded purchases and trouble 0 after every test. Two further tests cover
 * the trouble values and the SDK log flags.
 */
package com.dranoto.sdk.billing.onestore;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.a.b.a.f;
import com.dranoto.sdk.App;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.billing.BillingCallback.PurchaseResult;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.billing.StoreBillingCases;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = OneStoreBillingTest.OneStoreGame.class)
public class OneStoreBillingTest extends StoreBillingCases {

    /** A game whose package names OneStore. */
    public static class OneStoreGame extends App {
        @Override
        public String getPackageName() {
            return "com.dranoto.sdk.example.onestore";
        }
    }

    @Override
    protected Class<? extends Activity> screen() {
        return OneStoreActivity.class;
    }

    @Override
    protected String market() {
        return "onestore";
    }

    @Override
    protected void setPaid(boolean paid) {
        // Unpaid puts back UNPAID; paid installs a payer whose pay returns true for every product
        // and payload.
        f.payer = !paid ? f.UNPAID : new f.Payer() {
            @Override
            public boolean pay(String productId, String developerPayload) {
                return true;
            }
        };
    }

    @Override
    protected String own(String productId) {
        return f.recordPurchase(productId, "earlier").e();
    }

    @Override
    protected void resetStore() {
        f.clearPurchases();
        f.payer = f.UNPAID;
        f.trouble = 0;
    }

    @Test
    public void storeServiceTroubleEndsTheJobWithItsError() throws Exception {
        // trouble 1, 2 and 3 give purchase responses 500, 510 and 520; trouble 2 gives query the
        // same 510.
        int[] codes = {500, 510, 520};
        for (int trouble = 1; trouble <= 3; trouble++) {
            f.trouble = trouble;
            assertEquals(codes[trouble - 1], purchase().getResponse());
        }
        f.trouble = 2;
        assertEquals(510, query().getResponse());
    }

    @Test
    public void purchaseAndQueryPostSdkLogsOnlyWithTheirFlags() throws Exception {
        // Log flag 8: across a purchase and a query exactly one log is posted, and it is the
        // game's package name.
        start(8);
        purchase();
        query();
        waitForLogs(1);
        assertEquals(game.getPackageName(), server.getSdkLogs().get(0));

        // Log flag 4: the purchase posts its product and build details once, before its screen
        // runs, and the query that follows posts nothing more.
        start(4);
        Got<PurchaseResult> got = new Got<>();
        PurchaseManager.getInstance().purchase(game, "gold_100", "dev-1", "ch-1", got);
        // Posted before the billing screen runs.
        waitForLogs(1);
        assertEquals("{\"productId+\":\"gold_100\",\"buildType\":\"debug\",\"debugable\":true}", server.getSdkLogs().get(0));
        run(got);
        query();
        assertEquals(1, server.getSdkLogs().size());
    }

    private void waitForLogs(final int count) throws Exception {
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getSdkLogs().size() == count;
            }
        });
    }
}
