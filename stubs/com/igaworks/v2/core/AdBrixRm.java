// Stand-in for the AdBrix analytics SDK: records each call in the log (tag "AdBrixRm") with the event's key values.
package com.igaworks.v2.core;

import android.util.Log;

import org.json.JSONObject;

import java.util.List;

/**
 * Each call is one line: "login &lt;userId&gt;", "event &lt;name&gt;",
 * "purchase &lt;orderId&gt; &lt;products&gt; discount=.. delivery=.. &lt;method&gt;" (each product as
 * "&lt;id&gt; &lt;name&gt; &lt;price&gt; x&lt;quantity&gt; &lt;currency&gt; &lt;category&gt;"),
 * "signUp &lt;channel&gt; &lt;properties JSON&gt;", "characterCreated".
 */
public final class AdBrixRm {

    private static final String TAG = "AdBrixRm";

    private AdBrixRm() {
    }

    /**
     * Like every call here, this only writes a log line and sends nothing off the device, unlike
     * the AdBrix SDK, which reports each call to its servers.
     */
    public static void login(String userId) {
        Log.i(TAG, "login " + userId);
    }

    public static void event(String eventName) {
        Log.i(TAG, "event " + eventName);
    }

    public enum Currency {
        KR_KRW
    }

    public enum CommercePaymentMethod {
        MobilePayment
    }

    public enum CommonSignUpChannel {
        Google,
        UserId
    }

    public static class CommerceCategoriesModel {
        private String category;

        public CommerceCategoriesModel setCategory(String category) {
            this.category = category;
            return this;
        }

        @Override
        public String toString() {
            return category;
        }
    }

    public static class CommerceProductModel {
        private String productId;
        private String productName;
        private double price;
        private int quantity;
        private double discount;
        private Currency currency;
        private CommerceCategoriesModel category;

        public CommerceProductModel setProductID(String productId) {
            this.productId = productId;
            return this;
        }

        public CommerceProductModel setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public CommerceProductModel setPrice(double price) {
            this.price = price;
            return this;
        }

        public CommerceProductModel setQuantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        public CommerceProductModel setDiscount(double discount) {
            this.discount = discount;
            return this;
        }

        public CommerceProductModel setCurrency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public CommerceProductModel setCategory(CommerceCategoriesModel category) {
            this.category = category;
            return this;
        }

        @Override
        public String toString() {
            return productId + " " + productName + " " + price + " x" + quantity + " " + currency + " " + category;
        }
    }

    public static class CommonProperties {
        public static class SignUp {
            private JSONObject properties = new JSONObject();

            public SignUp setProperties(JSONObject properties) {
                this.properties = properties;
                return this;
            }
        }
    }

    public static class GameProperties {
        public static class CharacterCreated {
        }
    }

    public static class Common {
        public static void purchase(String orderId, List<CommerceProductModel> products, double discount,
                                    double deliveryCharge, CommercePaymentMethod paymentMethod) {
            StringBuilder line = new StringBuilder("purchase ").append(orderId);
            for (CommerceProductModel product : products) {
                line.append(' ').append(product);
            }
            line.append(" discount=").append(discount).append(" delivery=").append(deliveryCharge)
                    .append(' ').append(paymentMethod);
            Log.i(TAG, line.toString());
        }

        public static void signUp(CommonSignUpChannel channel, CommonProperties.SignUp signUp) {
            Log.i(TAG, "signUp " + channel + " " + signUp.properties);
        }
    }

    public static class Game {
        /**
         * Ignores the properties it is given; the AdBrix SDK sends them with the event.
         */
        public static void characterCreated(GameProperties.CharacterCreated properties) {
            Log.i(TAG, "characterCreated");
        }
    }
}
