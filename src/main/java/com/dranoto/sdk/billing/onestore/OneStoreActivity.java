/*
 * Runs one OneStore billing operation per launch, chosen by the extra_process value: 0 reads
 * purchase history, 1 buys one product, and 2 consumes purchases listed in a ConsumableReceipt.
 * onCreate validates the intent extras, creates purchaseClient and chains asynchronous listeners.
 * The chain goes from connection to the billing-support check, and then either to a product
 * lookup, a server payload request and the purchase flow, or to a purchase query followed by
 * consumption. Results and errors are handed back through OneStorePurchaseManager's deliver
 * methods, chosen by processType, and the activity finishes after delivering. Fields set in
 * onCreate, and pendingOrderId, are read later inside the listeners, so they must be set before
 * the chain reaches them.
 */
package com.dranoto.sdk.billing.onestore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.a.b.a.d;
import com.a.b.a.e;
import com.a.b.a.f;
import com.a.b.a.g;
import com.dranoto.sdk.billing.BaseBillingActivity;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.BillingPayload;
import com.dranoto.sdk.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> 원스토어 Billing 처리에 필요한 API 호출 Activity.
 * {@code connect -> isBillingSupported -> queryProducts -> launchPurchaseFlow / queryPurchases -> consumePurchases} 순서로 수행되며 api 호출에 의해 각 리스너 간 호출 관계가 결정됨.
 * <p> 처리 결과는 {@link OneStorePurchaseManager} 를 거쳐 호출자에게 반환됨.
 */
public class OneStoreActivity extends BaseBillingActivity {

    // 원스토어 결제 과정에 필요한 멤버 변수
    private f purchaseClient;
    /**
     * Selects the operation; it is -1 when the extra is missing, and onCreate rejects that value.
     */
    private int processType;
    private String productId;
    /**
     * Built once in onCreate for mode 1 and reused both for the server payload request and as the
     * payload string of the purchase call.
     */
    private JSONObject payloadJson;
    /**
     * Only set in mode 2; queryPurchases reads it to decide which purchases to consume.
     */
    private ConsumableReceipt consumableReceipt;

    // 각 리스너에서 전달할 데이터를 띄워두기 위한 임시 변수.
    private String pendingOrderId;

    private OneStorePurchaseManager purchaseManager;

    /**
     * Lazily caches the singleton cast to OneStorePurchaseManager; PurchaseManager's holder builds
     * that type only when the store check returns 2, and the cast relies on that.
     */
    private OneStorePurchaseManager getPurchaseManager() {
        if (purchaseManager == null) {
            purchaseManager = (OneStorePurchaseManager) PurchaseManager.getInstance();
        }
        return purchaseManager;
    }

    // ========================================================= BaseActivity Override Methods
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read first because every later listener branches on processType.
        processType = getIntent().getIntExtra("extra_process", -1);

        // 0: 구매내역 조회, 1: 결제 요청, 2: 소비 처리
        switch (processType) {
            case 0:
                break;
            case 1:
                productId = getIntent().getStringExtra("extra_product_id");
                String devPayload = getIntent().getStringExtra("extra_payload");
                String providerCode = getIntent().getStringExtra("extra_channel");
                // All three extras are needed for the payload and the product lookup. A missing
                // one is reported as code 2, and the return skips creating purchaseClient, which
                // is why onDestroy checks it for null.
                if (productId == null || devPayload == null || providerCode == null) {
                    showError(2);
                    return;
                }
                try {
                    // A JSON failure here is reported as code 3, and the method returns before any
                    // store call is made.
                    payloadJson = buildPayload(devPayload, providerCode);
                } catch (JSONException je) {
                    je.printStackTrace();
                    showError(3);
                    return;
                }
                break;
            case 2:
                consumableReceipt = getIntent().getParcelableExtra("extra_consumable");
                // An empty receipt is also rejected with code 2, since queryPurchases would have
                // nothing to match against.
                if (consumableReceipt == null || consumableReceipt.isEmpty()) {
                    showError(2);
                    return;
                }
                break;
            default:
                // onError has no branch for an unknown processType, so this path only logs and
                // finishes.
                LogUtil.forceError("OneStoreActivity", "onCreate: invalid call activity");
                finish();
                return;
        }

        // The OneStore public key comes from the current game session and is used with this
        // activity to construct purchaseClient.
        String playKey = getGameSession().getGameInfo().getOnestorePublicKey();
        // The listeners below are declared in reverse order of use: each anonymous listener
        // captures the next one as a local variable, so that variable must already be declared.
        purchaseClient = new f(this, playKey);

        // 2. 구매 요청 결과 여부를 확인하는 Listener
        f.f_2 launchPurchaseFlowListener = new f.f_2() {
            @Override
            public void a(g purchase) {
                LogUtil.forceDebug("OneStoreActivity", "launchPurchaseFlowAsync onSuccess");

                // 구매 성공 시 billing token 과 영수증으로 만든 결과를 BillingCallback 에 전달.
                LogUtil.debug("OneStoreActivity", "launchPurchaseFlowAsync onSuccess, " + purchase.toString());

                // pendingOrderId was set from the server's billing token before the purchase flow
                // was launched. Here it is paired with purchase.e() and encrypted by
                // buildBillingToken, and any exception while building is reported as code 10
                // instead of a purchase result.
                try {
                    getPurchaseManager().deliverPurchaseResult(new BillingCallback.PurchaseResult(buildBillingToken(pendingOrderId, purchase.e())));
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    showError(10);
                }
            }

            @Override
            public void a(d result) {
                LogUtil.error("OneStoreActivity", "launchPurchaseFlowAsync onError, " + result.toString());
                // Passes the listener's own code and message straight to onError, bypassing the
                // message table in showError.
                onError(result.a(), result.b());
            }

            // Handlers b, c and d map to codes 500, 510 and 520 through the show*Error helpers,
            // and the same mapping repeats in every listener below.
            @Override
            public void b() {
                LogUtil.forceError("OneStoreActivity", "launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                showServiceError();
            }

            @Override
            public void c() {
                LogUtil.forceError("OneStoreActivity", "launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                showAbnormalAppError();
            }

            @Override
            public void d() {
                LogUtil.forceError("OneStoreActivity", "launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                showUpdateRequiredError();
            }
        };

        // 1. InApp 결제 가능 아이템 정보를 받아오는 Listener
        f.g queryProductListener = new f.g() {
            @Override
            public void a(List<e> skuDetails) {
                LogUtil.debug("OneStoreActivity", "onSuccess: " + skuDetails.get(0));
                // Only the first entry is used, because the billing-support step asks for a single
                // product id.
                final e skuItem = skuDetails.get(0);

                // 결제 요청일 때만 [서버 페이로드 조회-결제] 순으로 진행합니다.
                switch (processType) {
                    case 1:
                        // Before the purchase starts, the server is asked for a payload built from
                        // market "onestore", the product id and payloadJson. This listener is only
                        // passed in mode 1, so the other modes never reach it.
                        BillingPayload payload = new BillingPayload("onestore", productId, payloadJson);
                        payload.execute(new Request.OnRequestListener() {
                            @Override
                            public void onFailure(Request request) {
                                handlePayloadFailure((BillingPayload) request);
                            }

                            @Override
                            public void onSuccess(Request request) {
                                handlePayloadSuccess((BillingPayload) request);
                            }

                            public void handlePayloadSuccess(BillingPayload request) {
                                // The billing token must be saved before launching, because the
                                // purchase success handler reads pendingOrderId. Request code 1001
                                // is the one onActivityResult waits for.
                                if (request.isSuccess()) {
                                    pendingOrderId = request.getData().getBillingToken();
                                    purchaseClient.a(5, OneStoreActivity.this, 1001, skuItem.b(), skuItem.d(), skuItem.c(), payloadJson.toString(), "", false, launchPurchaseFlowListener);
                                } else {
                                    // A reply that arrives but is not successful is reported as
                                    // 1001 with the server's result and message, while a request
                                    // failure below uses 1002.
                                    onError(1001, "" + request.getResult() + ":" + request.getMessage());
                                }
                            }

                            public void handlePayloadFailure(BillingPayload request) {
                                onError(1002, "" + request.getResult() + ":" + request.getMessage());
                            }
                        });
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void a(d result) {
                LogUtil.debug("OneStoreActivity", "onError: " + result.a() + " / " + result.b());
                onError(result.a(), result.b());
            }

            @Override
            public void b() {
                LogUtil.forceDebug("OneStoreActivity", "onErrorRemoteException: ");
                showServiceError();
            }

            @Override
            public void c() {
                LogUtil.forceDebug("OneStoreActivity", "onErrorSecurityException: ");
                showAbnormalAppError();
            }

            @Override
            public void d() {
                LogUtil.forceDebug("OneStoreActivity", "onErrorNeedUpdateException: ");
                showUpdateRequiredError();
            }
        };

        // 결제 지원여부 응답 리스너
        f.a isBillingSupportedListener = new f.a() {
            @Override
            public void a() {
                LogUtil.forceDebug("OneStoreActivity", "isBillingSupportedAsync onSuccess");

                // Modes 0 and 2 both start with the purchase query; only mode 1 first looks up the
                // product, using a one-element list.
                switch (processType) {
                    case 1:
                        ArrayList<String> skuList = new ArrayList<>();
                        skuList.add(productId);
                        purchaseClient.a(5, skuList, com.a.b.a.c.a.IN_APP.a(), queryProductListener);
                        break;
                    case 2:
                    case 0:
                        queryPurchases();
                        break;
                }
            }

            @Override
            public void a(d result) {
                LogUtil.forceError("OneStoreActivity", "isBillingSupportedAsync onError, " + result.toString());
                onError(result.a(), result.b());
            }

            @Override
            public void b() {
                LogUtil.forceError("OneStoreActivity", "isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                showServiceError();
            }

            @Override
            public void c() {
                LogUtil.forceError("OneStoreActivity", "isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                showAbnormalAppError();
            }

            @Override
            public void d() {
                LogUtil.forceError("OneStoreActivity", "isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                showUpdateRequiredError();
            }
        };

        // OneStore Service Connection Listener
        f.j oneStoreConnectListener = new f.j() {
            @Override
            public void a() {
                LogUtil.forceDebug("OneStoreActivity", "Service connected");

                // Billing support is checked only from the connection callback, so no billing call
                // is issued before the client reports a connection.
                purchaseClient.a(5, isBillingSupportedListener);
            }

            @Override
            public void b() {
                LogUtil.forceDebug("OneStoreActivity", "Service disconnected");
                // A disconnect reported here becomes code 1.
                showError(1);
            }

            // update 필요 시
            @Override
            public void c() {
                LogUtil.forceError("OneStoreActivity", "connect onError, 원스토어 서비스앱의 업데이트가 필요합니다");

                showUpdateRequiredError();
            }
        };

        //원스토어 서비스 연결
        purchaseClient.a(oneStoreConnectListener);
    }

    /**
     * <p> Activity 내에서 수행되는 소모성 결제상품 조회를 위한 네트워크 작업 처리를 요청한다.
     */
    private void queryPurchases() {
        f.h queryPurchasesListener = new f.h() {
            @Override
            public void a(List<g> purchasesList, String resultJson) {
                // The same query serves two modes: mode 0 returns the history, and any other mode,
                // reached only with mode 2, filters it for consumption.
                switch (processType) {
                    case 0:
                        LogUtil.debug("OneStoreActivity", "queryPurchasesAsync onSuccess, " + purchasesList.toString());
                        LogUtil.forceDebug("OneStoreActivity", "queryPurchasesAsync onSuccess");

                        // 구매 이력을 JSON 배열로 묶어 조회 결과를 만든다. 이력이 없으면 null 을 전달.
                        String uPurchaseList = null;
                        // An empty history skips encryption, and a QueryResult built with null is
                        // delivered.
                        if (purchasesList.size() > 0) {
                            JSONArray purchaseJsonArray = new JSONArray();
                            try {
                                for (g purchase : purchasesList) {
                                    // Each purchase.e() text is parsed into a JSONObject so the
                                    // array holds objects. A parse or encryption failure reports
                                    // code 20 and returns, and onError then finishes the activity.
                                    JSONObject purchaseJson = new JSONObject(purchase.e());
                                    purchaseJsonArray.put(purchaseJson);
                                }

                                // The body carries market "onestore", the array and the session
                                // token, and buildQueryBody encloses them.
                                uPurchaseList = buildQueryBody("onestore",
                                        purchaseJsonArray,
                                        getGameSession().getSessionToken());
                            } catch (Exception e) {
                                e.printStackTrace();
                                showError(20);
                                return;
                            }
                            LogUtil.forceDebug("OneStoreActivity", "onQueryInventoryFinished");
                        }

                        getPurchaseManager().deliverQueryResult(new BillingCallback.QueryResult(uPurchaseList));
                        finish();
                        break;
                    default:
                        // 구매주문번호가 일치하는 구매이력만 Consume 처리 대상으로 모은다.
                        List<g> consumeTargetList = new ArrayList<>();
                        for (g purchase : purchasesList) {
                            // Keeps a purchase only when its b() value equals, ignoring case, the
                            // order id the receipt stores under its c() value. For receipt
                            // {gem100: ORD-1}, a purchase with c() "gem100" and b() "ord-1" is
                            // kept. A purchase whose c() is not in the receipt gets a null lookup
                            // and is skipped.
                            if (purchase.b() != null && purchase.b().equalsIgnoreCase(consumableReceipt.getOrderId(purchase.c()))) {
                                consumeTargetList.add(purchase);
                            }
                        }

                        // If nothing matched, none of the receipt's entries was found among the
                        // purchases, and this is reported as code 12.
                        if (consumeTargetList.size() == 0) {
                            showError(12);
                            return;
                        }

                        consumePurchases(consumeTargetList);

                        break;
                }
            }

            @Override
            public void b() {
                LogUtil.forceError("OneStoreActivity", "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
                showServiceError();
            }

            @Override
            public void c() {
                LogUtil.forceError("OneStoreActivity", "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
                showAbnormalAppError();
            }

            @Override
            public void d() {
                LogUtil.forceError("OneStoreActivity", "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
                showUpdateRequiredError();
            }

            @Override
            public void a(d result) {
                LogUtil.forceError("OneStoreActivity", "queryPurchasesAsync onError, " + result.toString());
                onError(result.a(), result.b());
            }
        };

        String skuType = com.a.b.a.c.a.IN_APP.a();

        purchaseClient.a(5, skuType, queryPurchasesListener);
    }

    /**
     * <p> Activity 내에서 수행되는 소모성 결제상품 소모처리를 위한 네트워크 작업 처리를 요청한다.
     */
    private void consumePurchases(List<g> purchases) {
        // Consume Completion Check
        final int nTotalItems = purchases.size();
        // One listener instance is shared by all consume calls, so its counters add up across
        // items, and the result is sent once, when successes plus failures reach nTotalItems. With
        // 3 items, 2 successes and 1 failure, the third callback delivers ConsumeResult(2).
        f.b consumePurchaseListener = new f.b() {
            int nSuccessCount = 0;
            int nFailCount = 0;

            // consume item 이 한개 이상일 시 각각의 결과를 합해서 consumeResult 작성
            @Override
            public void a(g purchase) {
                // Only this handler counts a success. The other four handlers count failures and
                // never call onError, so a failed item only lowers the reported count.
                nSuccessCount++;

                if (nSuccessCount + nFailCount == nTotalItems) {
                    getPurchaseManager().deliverConsumeResult(new BillingCallback.ConsumeResult(nSuccessCount));
                    finish();
                }
            }

            @Override
            public void b() {
                nFailCount++;
                if (nSuccessCount + nFailCount == nTotalItems) {
                    getPurchaseManager().deliverConsumeResult(new BillingCallback.ConsumeResult(nSuccessCount));
                    finish();
                }
            }

            @Override
            public void c() {
                nFailCount++;

                if (nSuccessCount + nFailCount == nTotalItems) {
                    getPurchaseManager().deliverConsumeResult(new BillingCallback.ConsumeResult(nSuccessCount));
                    finish();
                }
            }

            @Override
            public void d() {
                nFailCount++;

                if (nSuccessCount + nFailCount == nTotalItems) {
                    getPurchaseManager().deliverConsumeResult(new BillingCallback.ConsumeResult(nSuccessCount));
                    finish();
                }
            }

            @Override
            public void a(d result) {
                nFailCount++;

                if (nSuccessCount + nFailCount == nTotalItems) {
                    getPurchaseManager().deliverConsumeResult(new BillingCallback.ConsumeResult(nSuccessCount));
                    finish();
                }
            }
        };

        // The calls are issued in a loop without waiting, and completion is detected by the
        // counters rather than by call order.
        for (g purchase : purchases) {
            purchaseClient.a(5, purchase, consumePurchaseListener);
        }

    }

    // ===========================================================================================

    /**
     * <p> Error 발생 시 호출되는 메소드.
     * 수행 중인 프로세스 - 결제, 구매내역, 내역 삭제 - 에 맞는 결과로 오류를 전달한 뒤 Activity 를 종료한다.
     *
     * @param errorCode to process erroneous result.
     * @param errorMsg  corresponding error message.
     */
    @Override
    protected void onError(int errorCode, String errorMsg) {
        // Wraps the error in the result type of the current mode and finishes. For an unlisted
        // processType nothing is delivered, but the activity still finishes.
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

    /**
     * <p> Service 연결 실패 시 Error 처리.
     */
    private void showServiceError() {
        showError(500);
    }

    private void showAbnormalAppError() {
        showError(510);
    }

    private void showUpdateRequiredError() {
        // f.a(this) runs before showError because showError ends in onError, which finishes the
        // activity.
        f.a(this);
        showError(520);
    }

    // 결제 flow 가 끝난 뒤 Activity resultHandler 를 Override
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.info("OneStoreActivity", "onActivityResult resultCode " + resultCode);
        // 1001 matches the request code passed when the purchase flow was launched. On RESULT_OK
        // the data goes to purchaseClient.a(data). If that returns false, or the result is not
        // RESULT_OK, the activity finishes here without delivering a result.
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    if (!purchaseClient.a(data)) {
                        LogUtil.forceError("OneStoreActivity", "onActivityResult handlePurchaseData false ");
                        finish();
                    }
                } else {
                    LogUtil.forceError("OneStoreActivity", "onActivityResult user canceled");
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // purchaseClient is null when onCreate returned on a validation error or an unknown mode.
        if (purchaseClient == null) {
            LogUtil.forceDebug("OneStoreActivity", "PurchaseClient is not initialized");
            return;
        }

        purchaseClient.a();
    }

    // Intent. ==================================================================================
    static Intent createPurchaseIntent(@NonNull Activity activity, @NonNull String productId, @NonNull String devPayload, @NonNull String pcCode) {
        // The extras use the same keys and mode number that onCreate reads; process 1 selects the
        // purchase path.
        return createResultIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra("extra_process", 1)
                .putExtra("extra_product_id", productId)
                .putExtra("extra_payload", devPayload)
                .putExtra("extra_channel", pcCode);
    }

    /**
     * Mode 0 needs no other extras, because the query reads its inputs from the game session.
     */
    static Intent createQueryIntent(@NonNull Activity activity) {
        return createResultIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra("extra_process", 0);
    }

    /**
     * The receipt travels as a Parcelable extra and is read back with getParcelableExtra in
     * onCreate.
     */
    static Intent createConsumeIntent(@NonNull Activity activity, @NonNull ConsumableReceipt consumableReceipt) {
        return createResultIntent(activity)
                .setClass(activity, OneStoreActivity.class)
                .putExtra("extra_process", 2)
                .putExtra("extra_consumable", consumableReceipt);
    }
}
