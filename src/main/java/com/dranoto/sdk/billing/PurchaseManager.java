package com.dranoto.sdk.billing;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.dranoto.sdk.App;
import com.dranoto.sdk.billing.playstore.PlayStorePurchaseManager;
import com.dranoto.sdk.billing.onestore.OneStorePurchaseManager;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.util.AppUtil;
import com.dranoto.sdk.util.SdkHelper;

public class PurchaseManager extends SdkHelper {

    /**
     * The holder class delays store detection until the first getInstance call. The JVM runs this
     * static block once, under class-initialization locking.
     */
    private static class InstanceHolder {
        private static PurchaseManager instance;

        static {
            // A result of 1 selects the Play Store manager and 2 the OneStore manager. Any other
            // result leaves instance null.
            switch (AppUtil.StoreChecker.detectStore(App.getInstance().getPackageName())) {
                case 1 : instance = new PlayStorePurchaseManager(); break;
                case 2 : instance = new OneStorePurchaseManager(); break;
                default : instance = null;
            }
        }
    }

    /**
     * Callers must handle null, which is returned when no supported store was detected.
     */
    public static PurchaseManager getInstance() {
        return InstanceHolder.instance;
    }

    protected PurchaseManager() {
    }

    /**
     * 결제를 진행합니다.
     *
     * @param activity     결제를 진행할 액티비티입니다.
     * @param productCode  상품코드입니다.
     * @param payload      개발자 페이로드입니다.
     * @param providerCode 채널 코드입니다.
     * @param callback     결제가 끝났을때 호출되는 콜백입니다.
     */
    public void purchase(final Activity activity, @NonNull String productCode, @NonNull String payload, @NonNull String providerCode, BillingCallback<BillingCallback.PurchaseResult> callback) {
        // Store subclasses call this first, so the log goes out before their flow starts, and only
        // when FLAG_PURCHASE is set. This method does not start a purchase itself.
        if (hasFlag(FLAG_PURCHASE)) {
            AppUtil.BuildInfo buildInfo = AppUtil.readBuildInfo(App.getInstance());
            String msg;
            if (buildInfo == null) {
                msg = "{\"productId+\":\"" + productCode + "\"}";
            } else {
                // buildType is written as a JSON string and debugable as an unquoted JSON boolean.
                msg = "{\"productId+\":\"" + productCode + "\",\"buildType\":\"" + buildInfo.getBuildType() + "\",\"debugable\":" + buildInfo.isDebug() + "}";
            }
            new SDKLog(msg).execute(null);
        }
    }

    /**
     * This is a no-op here. The store subclasses override the deliver methods to hand results to
     * their stored callbacks.
     */
    protected void deliverPurchaseResult(BillingCallback.PurchaseResult result) {
    }

    /**
     * 결제 이력 조회를 진행합니다.
     * <p>조회된 데이터가 없을시 결과 데이터는 null 입니다.
     *
     * @param activity Billing 을 처리할 액티비티입니다.
     * @param callback 조회 결과를 전달받는 콜백입니다.
     */
    public void queryConsumable(@NonNull Activity activity, BillingCallback<BillingCallback.QueryResult> callback) {
        // Logs the caller's package name only when FLAG_CONSUMABLE is set.
        if (hasFlag(FLAG_CONSUMABLE)) {
            new SDKLog(activity.getPackageName()).execute(null);
        }
    }

    protected void deliverQueryResult(BillingCallback.QueryResult result) {
    }

    /**
     * 상품코드 와 구매주문번호 를 이용하여 결제이력을 consume 처리합니다.
     * <p>결과로 consume 된 갯수가 전달됩니다.
     *
     * @param activity  Billing 을 처리할 액티비티입니다.
     * @param productId 상품코드입니다.
     * @param orderId   구매주문번호입니다.
     * @param callback  결제를 처리하는 콜백입니다.
     */
    public void consume(@NonNull Activity activity, @NonNull String productId, @NonNull String orderId, BillingCallback<BillingCallback.ConsumeResult> callback) {
    }

    /**
     * {@link ConsumableReceipt} 를 이용하여 Consume 을 처리합니다.
     * {@link ConsumableReceipt} 는 상품코드와 구매주문번호 Key-Value Pair 를 가지고 있는 결제정보입니다.
     * <p>결과로 consume 된 갯수가 전달됩니다.
     *
     * @param activity        Billing을 처리할 액티비티입니다.
     * @param consumableBatch 소비처리를 할 결제 이력 데이터입니다.
     * @param callback        결제를 처리하는 콜백입니다.
     */
    public void consume(@NonNull Activity activity, @NonNull ConsumableReceipt consumableBatch, BillingCallback<BillingCallback.ConsumeResult> callback) {
    }

    protected void deliverConsumeResult(BillingCallback.ConsumeResult result) {
    }
}
