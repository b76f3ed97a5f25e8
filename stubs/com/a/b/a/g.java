/*
 * Stand-in for the OneStore IAP library's purchase data (obfuscated name "g" as the SDK calls it):
 * b() the order id, c() the product id, e() the purchase JSON.
 */
package com.a.b.a;

public class g {
    private final String orderId;
    private final String productId;
    private final String purchaseJson;

    g(String orderId, String productId, String purchaseJson) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseJson = purchaseJson;
    }

    public String b() {
        return orderId;
    }

    public String c() {
        return productId;
    }

    public String e() {
        return purchaseJson;
    }

    @Override
    public String toString() {
        return "PurchaseData:" + purchaseJson;
    }
}
