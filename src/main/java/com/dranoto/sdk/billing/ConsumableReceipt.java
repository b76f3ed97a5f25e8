package com.dranoto.sdk.billing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;

/**
 * <p> 소모성 영수증
 * <p> 영수증의 내부구조는 Key-Value : Key = 상품코드 , Value = inApp_OrderId 의 자료구조를 갖습니다.
 *
 */
public final class ConsumableReceipt implements Parcelable {

    /**
     * Keys are product codes and values are order ids. A Bundle holds one value per key, so
     * putting an existing product code replaces its order id.
     */
    private Bundle bundle;

    /**
     * 생성자입니다.
     */
    public ConsumableReceipt() {
        this.bundle = new Bundle();
    }

    /**
     * 상품코드와 inApp_OrderId 를 받는 생성자입니다.
     *
     * @param productCode 상품코드 입니다.
     * @param orderId     인앱 구매주문번호 입니다.
     */
    public ConsumableReceipt(String productCode, String orderId) {
        this();
        bundle.putString(productCode, orderId);
    }

    /**
     * 새로운 상품코드와 inApp_OrderId를 추가합니다.
     * 호출시 빌더패턴으로 추가가 가능합니다.
     *
     * @param productCode 상품코드 입니다.
     * @param orderId     인앱 구매주문번호 입니다.
     * @return this receipt
     */
    public ConsumableReceipt put(String productCode, String orderId) {
        bundle.putString(productCode, orderId);
        return this;
    }

    /**
     * Reads back only the Bundle written by writeToParcel. The class's own loader is passed so the
     * Bundle can unparcel its contents.
     */
    private ConsumableReceipt(Parcel in) {
        bundle = in.readBundle(this.getClass().getClassLoader());
    }

    /**
     * 해당 상품코드가 포함되어 있는지 확인합니다.
     *
     * @param productCode 상품코드 입니다.
     * @return the boolean
     */
    public boolean has(String productCode) {
        return bundle.containsKey(productCode);
    }

    /**
     * 내부 영수증 데이터구조가 비어있는지 확인합니다.
     *
     * @return the boolean
     */
    public boolean isEmpty() {
        return bundle.isEmpty();
    }

    /**
     * 저장된 영수증의 요소의 개수를 반환합니다.
     *
     * @return the int
     */
    public int size() {
        return bundle.size();
    }

    /**
     * 해당 상품코드의 인앱 구매주문번호를 돌려줍니다.
     *
     * @param productCode 상품코드 입니다.
     * @return the order id
     */
    public String getOrderId(String productCode) {
        // Returns null when the product code is not in the receipt.
        return bundle.getString(productCode);
    }

    /**
     * 영수증에 들어 있는 상품코드를 Set 형태로 돌려줍니다.
     *
     * @return the product id set
     */
    public Set<String> getProductIdSet() {
        return bundle.keySet();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }

    /**
     * Android System 이 Parcelable 을 생성하기 위해 필요한 Static Creator 객체입니다.
     */
    public static final Creator<ConsumableReceipt> CREATOR = new Creator<ConsumableReceipt>() {
        @Override
        public ConsumableReceipt createFromParcel(Parcel in) {
            return new ConsumableReceipt(in);
        }

        @Override
        public ConsumableReceipt[] newArray(int size) {
            return new ConsumableReceipt[size];
        }
    };
}
