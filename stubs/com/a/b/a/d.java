/*
 * Stand-in for the OneStore IAP library's result (obfuscated name "d" as the SDK calls it): a store
 * error code with its message.
 */
package com.a.b.a;

public class d {
    private final int code;
    private final String message;

    d(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The store's result code.
     */
    public int a() {
        return code;
    }

    /**
     * The store's message for the code.
     */
    public String b() {
        return message;
    }

    @Override
    public String toString() {
        return "IapResult(" + code + "): " + message;
    }
}
