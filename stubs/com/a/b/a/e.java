/*
 * Stand-in for the OneStore IAP library's product detail (obfuscated name "e" as the SDK calls
 * it): b() the product id, c() the product type, d() the product name.
 */
package com.a.b.a;

public class e {
    private final String productId;
    private final String type;
    private final String name;

    e(String productId, String type, String name) {
        this.productId = productId;
        this.type = type;
        this.name = name;
    }

    public String b() {
        return productId;
    }

    public String c() {
        return type;
    }

    public String d() {
        return name;
    }

    @Override
    public String toString() {
        return "ProductDetail{productId=" + productId + ", type=" + type + ", name=" + name + "}";
    }
}
