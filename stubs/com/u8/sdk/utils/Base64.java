package com.u8.sdk.utils;

/**
 * Stand-in for the U8 host's Base64 helper: standard Base64 (with padding, no line breaks).
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
