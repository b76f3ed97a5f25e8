/*
 * Hybrid-encrypts a payload. A fresh AES key and IV encrypt the payload with AES/CBC/PKCS5Padding,
 * then a JSON object holding that key and IV is encrypted with the given RSA public key using
 * OAEP. encrypt is the only non-private method, and it returns both results as Base64 in an
 * EncryptResult.
 */
package com.dranoto.sdk.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import lombok.AccessLevel;
import lombok.Lombok;
import lombok.experimental.FieldDefaults;

public class CryptUtil {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * The key and IV strings become UTF-8 bytes, so their character counts set the AES key size
     * and the IV length; returns null if the encoding is unavailable.
     */
    private static byte[] encryptAes(String key, String iv, byte[] bytes) {
        try {
            return encryptAes(key.getBytes("utf-8"), iv.getBytes("utf-8"), bytes);
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] encryptAes(byte[] key, byte[] iv, byte[] bytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            return cipher.doFinal(bytes);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Example: the key is 32 hex characters, giving a 32-byte AES-256 key, and the IV is 16
     * characters, giving the 16-byte block IV. The JSON carries the IV as 32 uppercase hex digits
     * and the key as its text. Checked exceptions are rethrown unchecked through
     * Lombok.sneakyThrow.
     */
    static EncryptResult encrypt(String payloadString, String sdkKeyString) {
        try {
            String iv = randomIv();
            String key = randomKey();

            byte[] cipherText = encryptAes(key, iv, payloadString.getBytes(Charset.forName("utf-8")));

            JSONObject keyJson = new JSONObject();
            keyJson.put("iv", toHex(iv.getBytes())).put("key", key);
            byte[] wrappedKey = encryptRsa(keyJson.toString().getBytes(), sdkKeyString);

            EncryptResult encryptResult = new EncryptResult();
            encryptResult.cipherText = Base64.encodeToString(cipherText, Base64.NO_WRAP);
            encryptResult.wrappedKey = Base64.encodeToString(wrappedKey, Base64.NO_WRAP);

            return encryptResult;
        } catch(Throwable e) {
            throw Lombok.sneakyThrow(e);
        }
    }

    private static String randomIv() {
        // UUID text begins with 8 hex digits, a dash, 4 hex digits and a dash, so its first 16
        // characters are ASCII and give exactly 16 bytes.
        return UUID.randomUUID().toString().substring(0, 16);
    }

    /**
     * Hashes the first 32 characters of a random UUID with MD5 and renders the 16-byte digest as
     * 32 lowercase hex digits, padding each byte to two digits, so 0x0A becomes "0a".
     */
    private static String randomKey() {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            String keyText = UUID.randomUUID().toString();

            messageDigest.update(keyText.substring(0, 32).getBytes());
            byte[] digest = messageDigest.digest();

            StringBuilder hashText = new StringBuilder();
            for(byte aDigest : digest) {
                String h = Integer.toHexString(0xFF & aDigest);
                while(h.length() < 2) h = "0" + h;
                hashText.append(h);
            }
            return hashText.toString();

        } catch(Throwable e) {
            throw Lombok.sneakyThrow(e);
        }
    }

    /**
     * Each byte becomes two uppercase digits, high nibble first: 0x3F gives "3F".
     */
    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for(int i = 0; i < bytes.length; ++i) {
            int b = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[b >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[b & 0xF];
        }
        return new String(chars);
    }

    private static byte[] encryptRsa(byte[] keyStringBytes, String sdkKey) {
        try {
            // RSA 키값을 추출한다.
            String publicKeyPEM = sdkKey;
            // A PEM header or footer is stripped only when it sits at the very start or end,
            // leaving the Base64 body to be decoded as an X.509 public key.
            if(sdkKey.startsWith("-----BEGIN PUBLIC KEY-----")) {
                publicKeyPEM = sdkKey.replace("-----BEGIN PUBLIC KEY-----", "");
            }
            if(publicKeyPEM.endsWith("-----END PUBLIC KEY-----")) {
                publicKeyPEM = publicKeyPEM.replace("-----END PUBLIC KEY-----", "");
            }
            LogUtil.debug("CryptUtil", "encryptRSA: " + publicKeyPEM);
            X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(Base64.decode(publicKeyPEM, Base64.NO_WRAP));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(publicSpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            return cipher.doFinal(keyStringBytes);
        } catch(Throwable e) {
            throw Lombok.sneakyThrow(e);
        }
    }

    /**
     * Lombok makes both fields public; the private constructor means only CryptUtil creates
     * instances.
     */
    @FieldDefaults(level = AccessLevel.PUBLIC)
    public static final class EncryptResult {
        String cipherText;
        String wrappedKey;

        private EncryptResult() {}
    }
}
