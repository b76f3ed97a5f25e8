/*
 * Runs the shared billing cases under an application whose package is
 * com.dranoto.sdk.example.google, with PlayStoreActivity as the billing screen and "google" as the
 * market. The hooks set StoreClient's static payer and recorded purchases, and resetStore clears
 * both after every test.
 */
package com.dranoto.sdk.billing.playstore;

import android.app.Activity;

import com.dranoto.sdk.App;
import com.dranoto.sdk.billing.StoreBillingCases;
import com.google.play.billing.StoreClient;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PlayStoreBillingTest.PlayStoreGame.class)
public class PlayStoreBillingTest extends StoreBillingCases {

    /** A game whose package names the Play Store. */
    public static class PlayStoreGame extends App {
        @Override
        public String getPackageName() {
            return "com.dranoto.sdk.example.google";
        }
    }

    @Override
    protected Class<? extends Activity> screen() {
        return PlayStoreActivity.class;
    }

    @Override
    protected String market() {
        return "google";
    }

    @Override
    protected void setPaid(boolean paid) {
        // Paid installs a payer whose pay returns true for any product and payload; unpaid puts
        // back StoreClient.UNPAID.
        StoreClient.payer = !paid ? StoreClient.UNPAID : new StoreClient.Payer() {
            @Override
            public boolean pay(String productId, String developerPayload) {
                return true;
            }
        };
    }

    @Override
    protected String own(String productId) {
        // Returns the recorded purchase's JSON, which the tests read orderId from and compare with
        // the query receipts.
        return StoreClient.recordPurchase(productId, "earlier");
    }

    @Override
    protected void resetStore() {
        StoreClient.clearPurchases();
        StoreClient.payer = StoreClient.UNPAID;
    }
}
