/*
 * Runs one Play Store billing job, chosen by the "extra_process" extra, and ends by handing its
 * result to PlayStorePurchaseManager and finishing. onCreate validates the extras for the job and
 * then connects a StoreClient. For a purchase, the product details lead to a server BillingPayload
 * request, and its billing token is kept in pendingOrderId until launchPurchase succeeds. For a
 * query, owned purchases are wrapped into one envelope or null. For a consume, purchases whose
 * order ids match the receipt are each consumed and the successes counted. The listeners share the
 * instance fields, and onError maps any failure to the result type of the current job.
 */
package com.dranoto.sdk.billing.playstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dranoto.sdk.billing.BaseBillingActivity;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.BillingPayload;
import com.dranoto.sdk.util.LogUtil;
import com.google.play.billing.StoreClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> Play Store Billing 처리에 필요한 API 호출 Activity.
 * {@code connect -> queryProductDetails -> launchPurchase / queryPurchases -> consume} 순서로 수행되며 api 호출에 의해 각 리스너 간 호출 관계가 결정됨.
 * <p> 처리 결과는 {@link PlayStorePurchaseManager} 를 거쳐 호출자에게 반환됨.
 */
public class PlayStoreActivity extends BaseBillingActivity {

    /**
     * Created only after the extras pass validation, so it stays null when onCreate returns early.
     */
    private StoreClient storeClient;
    /**
     * Set from the "extra_process" extra: 0 means query, 1 purchase, 2 consume, and -1 means the
     * extra is missing. Every listener and onError branch on this value.
     */
    private int processType;
    /**
     * Set and used only for a purchase (type 1), like payloadJson; consumableReceipt is set only
     * for a consume (type 2).
     */
    private String productId;
    private JSONObject payloadJson;
    private ConsumableReceipt consumableReceipt;

    // 리스너 간 전달할 billing token.
    private String pendingOrderId;

    private PlayStorePurchaseManager purchaseManager;

    /**
     * The cast assumes store detection chose the Play Store.
     */
    private PlayStorePurchaseManager getPurchaseManager() {
        // Looked up on first use and then cached.
        if (purchaseManager == null) {
            purchaseManager = (PlayStorePurchaseManager) PurchaseManager.getInstance();
        }
        return purchaseManager;
    }

    // ========================================================= BaseActivity Override Methods
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        processType = getIntent().getIntExtra("extra_process", -1);

        // 0: 구매내역 조회, 1: 결제 요청, 2: 소비 처리
        switch (processType) {
            // A history query needs no extras.
            case 0:
                break;
            case 1:
                productId = getIntent().getStringExtra("extra_product_id");
                String devPayload = getIntent().getStringExtra("extra_payload");
                String providerCode = getIntent().getStringExtra("extra_channel");
                // All three extras are required; if any is missing, code 2 is reported before a
                // store client exists.
                if (productId == null || devPayload == null || providerCode == null) {
                    showError(2);
                    return;
                }
                try {
                    payloadJson = buildPayload(devPayload, providerCode);
                } catch (JSONException je) {
                    je.printStackTrace();
                    // A payload that cannot be built from the two extras reports code 3.
                    showError(3);
                    return;
                }
                break;
            case 2:
                consumableReceipt = getIntent().getParcelableExtra("extra_consumable");
                // A consume needs a non-empty receipt; otherwise code 2 is reported.
                if (consumableReceipt == null || consumableReceipt.isEmpty()) {
                    showError(2);
                    return;
                }
                break;
            default:
                LogUtil.forceError("PlayStoreActivity", "onCreate: invalid call activity");
                // An unknown or missing type finishes without delivering any result, because
                // onError's switch has no case for it either.
                finish();
                return;
        }

        storeClient = new StoreClient();

        // 2. 구매 요청 결과 여부를 확인하는 Listener
        final StoreClient.Listener<String> purchaseListener = new StoreClient.Listener<String>() {
            @Override
            public void onSuccess(String purchaseJson) {
                LogUtil.debug("PlayStoreActivity", "launchPurchase onSuccess, " + purchaseJson);
                try {
                    // Combines the server's billing token saved in pendingOrderId with the store's
                    // purchase JSON. If building the envelope throws, code 10 is reported instead
                    // of a success.
                    getPurchaseManager().deliverPurchaseResult(new BillingCallback.PurchaseResult(buildBillingToken(pendingOrderId, purchaseJson)));
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    showError(10);
                }
            }

            @Override
            public void onError(int code, String message) {
                LogUtil.error("PlayStoreActivity", "launchPurchase onError, " + code + " " + message);
                PlayStoreActivity.this.onError(code, message);
            }
        };

        // 1. 결제할 상품 정보를 받아오는 Listener
        final StoreClient.Listener<List<String>> productDetailsListener = new StoreClient.Listener<List<String>>() {
            @Override
            public void onSuccess(List<String> details) {
                // The store answers nothing for a product it does not sell.
                if (details.isEmpty()) {
                    showError(12);
                    return;
                }
                // Only the first returned detail is used, since just one product id was requested.
                final SkuDetails skuDetails = new SkuDetails(productId, details.get(0));
                LogUtil.debug("PlayStoreActivity", "onSuccess: " + skuDetails);

                // [서버 페이로드 조회-결제] 순으로 진행합니다.
                BillingPayload payload = new BillingPayload("google", productId, payloadJson);
                // A server round trip sits between the product lookup and the purchase, and its
                // billing token is what purchaseListener later reads from pendingOrderId.
                payload.execute(new Request.OnRequestListener<BillingPayload>() {
                    @Override
                    public void onSuccess(BillingPayload request) {
                        if (request.isSuccess()) {
                            pendingOrderId = request.getData().getBillingToken();
                            storeClient.launchPurchase(skuDetails.getProductId(), payloadJson.toString(), purchaseListener);
                        } else {
                            // The server answered with a failure: code 1001 with "result:message",
                            // so result 5 and message "denied" give "5:denied".
                            PlayStoreActivity.this.onError(1001, "" + request.getResult() + ":" + request.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(BillingPayload request) {
                        // The request itself failed: code 1002, with the message built the same
                        // way.
                        PlayStoreActivity.this.onError(1002, "" + request.getResult() + ":" + request.getMessage());
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                LogUtil.debug("PlayStoreActivity", "onError: " + code + " / " + message);
                PlayStoreActivity.this.onError(code, message);
            }
        };

        // Play Store Service Connection Listener
        storeClient.connect(new StoreClient.ConnectListener() {
            @Override
            public void onConnected() {
                LogUtil.forceDebug("PlayStoreActivity", "Service connected");
                // Consume and query both start with the purchase history; queryPurchases splits
                // them afterwards. Type -1 never gets here because onCreate returned first.
                switch (processType) {
                    case 1:
                        storeClient.queryProductDetails(Collections.singletonList(productId), productDetailsListener);
                        break;
                    case 2:
                    case 0:
                        queryPurchases();
                        break;
                }
            }

            @Override
            public void onDisconnected() {
                LogUtil.forceDebug("PlayStoreActivity", "Service disconnected");
                // A dropped service connection reports code 1.
                showError(1);
            }
        });
    }

    /**
     * <p> 구매내역을 조회한 뒤 조회 결과를 전달하거나 consume 대상을 고른다.
     */
    private void queryPurchases() {
        storeClient.queryPurchases(new StoreClient.Listener<List<String>>() {
            @Override
            public void onSuccess(List<String> purchasesList) {
                // Any purchase JSON that does not parse reports code 20, and nothing partial is
                // delivered.
                List<JSONObject> purchases = new ArrayList<>();
                try {
                    for (String purchase : purchasesList) {
                        purchases.add(new JSONObject(purchase));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError(20);
                    return;
                }

                switch (processType) {
                    case 0:
                        // 이력이 없으면 null 을 전달.
                        String uPurchaseList = null;
                        // An empty history delivers a successful result with a null envelope.
                        if (purchases.size() > 0) {
                            try {
                                // The envelope carries the store name, all owned purchases and the
                                // current session token; any failure here reports code 20.
                                uPurchaseList = buildQueryBody("google", new JSONArray(purchases), getGameSession().getSessionToken());
                            } catch (Exception e) {
                                e.printStackTrace();
                                showError(20);
                                return;
                            }
                        }
                        getPurchaseManager().deliverQueryResult(new BillingCallback.QueryResult(uPurchaseList));
                        finish();
                        break;
                    // Only a consume (type 2) reaches this branch.
                    default:
                        // 구매주문번호가 일치하는 구매이력만 Consume 처리 대상으로 모은다.
                        List<JSONObject> consumeTargetList = new ArrayList<>();
                        for (JSONObject purchase : purchases) {
                            // The receipt is asked for the order id that belongs to this
                            // purchase's productId, and the two ids are compared
                            // case-insensitively. For example,
                            // {"productId":"gem","orderId":"GPA.1"} matches a receipt that gives
                            // "gpa.1" for "gem". Missing fields read as "", and a null id from the
                            // receipt never matches.
                            if (purchase.optString("orderId").equalsIgnoreCase(consumableReceipt.getOrderId(purchase.optString("productId")))) {
                                consumeTargetList.add(purchase);
                            }
                        }
                        // No match reports code 12, so consumePurchases is never called with an
                        // empty list.
                        if (consumeTargetList.size() == 0) {
                            showError(12);
                            return;
                        }
                        consumePurchases(consumeTargetList);
                        break;
                }
            }

            @Override
            public void onError(int code, String message) {
                LogUtil.forceError("PlayStoreActivity", "queryPurchases onError, " + code + " " + message);
                PlayStoreActivity.this.onError(code, message);
            }
        });
    }

    /**
     * <p> 대상 구매이력을 모두 consume 한 뒤 성공 개수를 전달한다.
     */
    private void consumePurchases(List<JSONObject> purchases) {
        // Fixed before any consume starts; the shared listener compares it with the answers it has
        // received.
        final int nTotalItems = purchases.size();
        StoreClient.Listener<String> consumeListener = new StoreClient.Listener<String>() {
            // Both counters belong to the one listener shared by every consume call, so together
            // they count all answers.
            int nSuccessCount = 0;
            int nFailCount = 0;

            @Override
            public void onSuccess(String purchase) {
                nSuccessCount++;
                deliverWhenDone();
            }

            @Override
            public void onError(int code, String message) {
                nFailCount++;
                deliverWhenDone();
            }

            private void deliverWhenDone() {
                // Delivers once every consume has answered. Failures are counted but not reported:
                // with 3 targets, 2 successes and 1 error give a successful ConsumeResult(2).
                if (nSuccessCount + nFailCount == nTotalItems) {
                    getPurchaseManager().deliverConsumeResult(new BillingCallback.ConsumeResult(nSuccessCount));
                    finish();
                }
            }
        };

        for (JSONObject purchase : purchases) {
            // All consumes are issued back to back without waiting for earlier answers.
            storeClient.consume(purchase.optString("purchaseToken"), consumeListener);
        }
    }

    // ===========================================================================================

    /**
     * <p> 수행 중인 프로세스에 맞는 결과로 오류를 전달한 뒤 Activity 를 종료한다.
     */
    @Override
    protected void onError(int errorCode, String errorMsg) {
        // The current job decides the result type; for type -1 nothing is delivered and the screen
        // just finishes.
        switch (processType) {
            case 1:
                getPurchaseManager().deliverPurchaseResult(new BillingCallback.PurchaseResult(errorCode, errorMsg));
                break;
            case 0:
                getPurchaseManager().deliverQueryResult(new BillingCallback.QueryResult(errorCode, errorMsg));
                break;
            case 2:
                getPurchaseManager().deliverConsumeResult(new BillingCallback.ConsumeResult(errorCode, errorMsg));
                break;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned before creating the client.
        if (storeClient != null) {
            storeClient.disconnect();
        }
    }

    // Intent. ==================================================================================
    static Intent createPurchaseIntent(@NonNull Activity activity, @NonNull String productId, @NonNull String devPayload, @NonNull String pcCode) {
        // createResultIntent carries the caller's system UI visibility, and these extras are the
        // ones onCreate reads for a purchase.
        return createResultIntent(activity)
                .setClass(activity, PlayStoreActivity.class)
                .putExtra("extra_process", 1)
                .putExtra("extra_product_id", productId)
                .putExtra("extra_payload", devPayload)
                .putExtra("extra_channel", pcCode);
    }

    /**
     * A query carries only the job type.
     */
    static Intent createQueryIntent(@NonNull Activity activity) {
        return createResultIntent(activity)
                .setClass(activity, PlayStoreActivity.class)
                .putExtra("extra_process", 0);
    }

    /**
     * The receipt travels as a Parcelable extra and is read back with getParcelableExtra in
     * onCreate.
     */
    static Intent createConsumeIntent(@NonNull Activity activity, @NonNull ConsumableReceipt consumableReceipt) {
        return createResultIntent(activity)
                .setClass(activity, PlayStoreActivity.class)
                .putExtra("extra_process", 2)
                .putExtra("extra_consumable", consumableReceipt);
    }
}
