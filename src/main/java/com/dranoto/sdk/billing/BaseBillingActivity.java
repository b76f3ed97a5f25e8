/*
 * Shared base for store payment activities: builds the JSON bodies they send, wrapping billing
 * tokens and history queries in an encrypted key/data envelope from BillingHelper, and turns
 * numeric error codes into messages for the subclass's onError.
 */
package com.dranoto.sdk.billing;

import android.view.MotionEvent;

import com.dranoto.sdk.PangSdkActivity;
import com.dranoto.sdk.util.CryptUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseBillingActivity extends PangSdkActivity {

    /**
     * Puts the payload under "o" and the provider code under "c"; ("abc","ch1") gives
     * {"o":"abc","c":"ch1"}.
     */
    protected static JSONObject buildPayload(String devPayload, String providerCode) throws JSONException {
        return new JSONObject()
                .put("o", devPayload)
                .put("c", providerCode);
    }

    /**
     * Hands the JSON text to BillingHelper.fetchSecureData and returns a new object, as a string,
     * with the result's wrappedKey under "key" and its cipherText under "data".
     */
    private static String enclosePayload(String payload) throws JSONException {
        CryptUtil.EncryptResult encrypted = BillingHelper.fetchSecureData(payload);
        return new JSONObject().put("key", encrypted.wrappedKey).put("data", encrypted.cipherText).toString();
    }

    /**
     * Pairs the server billing token with the store receipt, then encloses both so callers only
     * ever see the envelope.
     */
    protected static String buildBillingToken(String requestId, String receipt) throws JSONException {
        return enclosePayload(new JSONObject().put("billing_token", requestId).put("receipt", receipt).toString());
    }

    /**
     * The receipt array is nested as JSON rather than as a string before the object is enclosed.
     */
    protected static String buildQueryBody(String market, JSONArray receipt, String userId) throws JSONException {
        return enclosePayload(new JSONObject().put("market", market).put("user_token", userId).put("receipt", receipt).toString());
    }

    /**
     * Returns true without calling super, so every touch is consumed here and no view in this
     * activity receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * <p> 각 스토어 결제 Activity 에서 공통적으로 사용하는 에러 처리.
     * 오류 코드에 맞는 메시지를 만들어 {@link #onError(int, String)} 로 전달.
     *
     * @param errorCode 오류 코드.
     */
    @SuppressWarnings("SameParameterValue")
    protected void showError(int errorCode) {
        // For example 520 yields "need to update OneStore service app", while an unlisted code
        // such as 7 yields "Unknown error" and the code itself is still passed on.
        String errorMessage;
        switch (errorCode) {

            case 1:
                errorMessage = "Service disconnected";
                break;
            case 2:
                errorMessage = "Parameter is null";
                break;
            case 3:
                errorMessage = "Parsing error : payload";
                break;
            case 4:
                errorMessage = "Product id is null";
                break;
            case 12:
                errorMessage = "Invalid product id";
                break;
            case 10:
                errorMessage = "Parsing error : purchase result data";
                break;
            case 20:
                errorMessage = "Parsing error : query result data";
                break;
            case 1002:
                errorMessage = "network error";
                break;
            case 1001:
                errorMessage = "server error";
                break;

            // OneStore Error
            case 500:
                errorMessage = "Unable to connect to one store service";
                break;
            case 510:
                errorMessage = "Abnormal app requested purchase";
                break;
            case 520:
                errorMessage = "need to update OneStore service app";
                break;

            default:
                errorMessage = "Unknown error";
        }
        onError(errorCode, errorMessage);
    }

    /**
     * <p> Error 발생 시 호출되는 메소드.
     * 수행 중인 프로세스 - 결제, 구매내역, 내역 삭제 - 별로 각각 처리 가능하도록 한다.
     *
     * @param errorCode to process erroneous result.
     * @param errorMsg  corresponding error message.
     */
    protected abstract void onError(int errorCode, String errorMsg);
}
