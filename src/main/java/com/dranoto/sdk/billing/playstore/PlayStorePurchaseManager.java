/*
 * Starts purchases, owned-purchase queries and consumes on PlayStoreActivity, and hands their
 * results back to the caller. Each request method stores its callback in the field for its kind,
 * then starts the screen with an intent built for that request. The base PurchaseManager later
 * calls the matching deliver method, which passes the result to the stored callback. One callback
 * is held per kind, so a second request of a kind made before the first is delivered takes over
 * its result.
 */
package com.dranoto.sdk.billing.playstore;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;

public final class PlayStorePurchaseManager extends PurchaseManager {
    /**
     * Set by the request methods and read only by the deliver methods; each holds the latest
     * callback of its kind.
     */
    private BillingCallback<BillingCallback.PurchaseResult> purchaseCallback;
    private BillingCallback<BillingCallback.QueryResult> queryCallback;
    private BillingCallback<BillingCallback.ConsumeResult> consumeCallback;

    @Override
    public void purchase(final Activity activity, @NonNull String productCode, @NonNull String devPayload, @NonNull String payType, BillingCallback<BillingCallback.PurchaseResult> callback) {
        super.purchase(activity, productCode, devPayload, payType, callback);
        purchaseCallback = callback;
        // The callback is stored before the screen starts, so a result delivered from that screen
        // finds it.
        activity.startActivity(PlayStoreActivity.createPurchaseIntent(activity, productCode, devPayload, payType));
    }

    @Override
    protected void deliverPurchaseResult(BillingCallback.PurchaseResult result) {
        // A result that arrives before any purchase request has no callback and is dropped.
        if (purchaseCallback != null) {
            purchaseCallback.onResult(result);
        }
    }

    @Override
    public void queryConsumable(Activity activity, BillingCallback<BillingCallback.QueryResult> callback) {
        super.queryConsumable(activity, callback);
        queryCallback = callback;
        activity.startActivity(PlayStoreActivity.createQueryIntent(activity));
    }

    @Override
    protected void deliverQueryResult(BillingCallback.QueryResult result) {
        if (queryCallback != null) {
            queryCallback.onResult(result);
        }
    }

    @Override
    public void consume(Activity activity, @NonNull String productCode, @NonNull String orderId, BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, productCode, orderId, callback);
        // Wraps the single product and order in a receipt, so the batch overload stores the
        // callback and starts the screen.
        consume(activity, new ConsumableReceipt(productCode, orderId), callback);
    }

    @Override
    public void consume(Activity activity, @NonNull ConsumableReceipt consumableBatch, BillingCallback<BillingCallback.ConsumeResult> callback) {
        super.consume(activity, consumableBatch, callback);
        consumeCallback = callback;
        activity.startActivity(PlayStoreActivity.createConsumeIntent(activity, consumableBatch));
    }

    @Override
    protected void deliverConsumeResult(BillingCallback.ConsumeResult result) {
        if (consumeCallback != null) {
            consumeCallback.onResult(result);
        }
    }
}
