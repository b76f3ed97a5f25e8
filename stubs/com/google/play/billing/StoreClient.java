/*
 * Stand-in for Play billing (no Play billing library is available here): a tiny in-memory store
 * client of its own design, made for PlayStoreActivity. Connecting always succeeds, a product
 * query answers a detail JSON for every requested id, and a purchase asks the payer, which never
 * pays unless a test replaces it. Paid purchases stay owned until consumed. Every callback is
 * delivered on the main looper.
 */
package com.google.play.billing;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StoreClient {

    /** Service connection. */
    public interface ConnectListener {
        void onConnected();

        void onDisconnected();
    }

    /** Result of one store call: the result, or the store's error code and message. */
    public interface Listener<T> {
        void onSuccess(T result);

        void onError(int code, String message);
    }

    /**
     * Stands for the buyer on the store's payment screen: true when the purchase is paid.
     */
    public interface Payer {
        boolean pay(String productId, String developerPayload);
    }

    /**
     * The default buyer, who never pays.
     */
    public static final Payer UNPAID = new Payer() {
        @Override
        public boolean pay(String productId, String developerPayload) {
            return false;
        }
    };

    /**
     * Asked by every purchase. Only tests put a paying buyer here.
     */
    public static Payer payer = UNPAID;

    /**
     * Owned purchase JSONs not consumed yet, by purchase token, shared by every client.
     */
    private static final Map<String, String> owned = new LinkedHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public void connect(final ConnectListener listener) {
        connected = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    /**
     * Answers a detail JSON (productId, type, price, title, description) for every requested id.
     * This store keeps no price list or descriptions, so those are empty and the title is the id.
     */
    public void queryProductDetails(final List<String> productIds, final Listener<List<String>> listener) {
        post(new Runnable() {
            @Override
            public void run() {
                List<String> details = new ArrayList<>();
                for (String productId : productIds) {
                    details.add(json(new String[]{"productId", productId, "type", "inapp", "price", "", "title", productId, "description", ""}));
                }
                listener.onSuccess(details);
            }
        });
    }

    /**
     * The payer answers in place of the payment screen. A paid purchase becomes owned and its JSON
     * is the result; an unpaid one ends as canceled (code 1).
     */
    public void launchPurchase(final String productId, final String developerPayload, final Listener<String> listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (payer.pay(productId, developerPayload)) {
                    listener.onSuccess(recordPurchase(productId, developerPayload));
                } else {
                    listener.onError(1, "User canceled: purchase not paid");
                }
            }
        });
    }

    /**
     * Lists the JSONs of the owned purchases not consumed yet.
     */
    public void queryPurchases(final Listener<List<String>> listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(new ArrayList<>(owned.values()));
            }
        });
    }

    /**
     * Consumes the owned purchase with this token and answers its JSON; an unknown token is an
     * error (code 8).
     */
    public void consume(final String purchaseToken, final Listener<String> listener) {
        post(new Runnable() {
            @Override
            public void run() {
                String purchase = owned.remove(purchaseToken);
                if (purchase != null) {
                    listener.onSuccess(purchase);
                } else {
                    listener.onError(8, "Item not owned");
                }
            }
        });
    }

    /**
     * Ends the connection: callbacks not delivered yet are dropped.
     */
    public void disconnect() {
        connected = false;
    }

    /**
     * Records an owned purchase as a paid one does (tests also use it to seed purchases made
     * earlier) and returns its JSON (orderId, productId, purchaseToken, purchaseTime,
     * developerPayload, purchaseState).
     */
    public static String recordPurchase(String productId, String developerPayload) {
        String token = UUID.randomUUID().toString();
        String purchase = json(new Object[]{"orderId", UUID.randomUUID().toString(), "productId", productId, "purchaseToken", token,
                "purchaseTime", System.currentTimeMillis(), "developerPayload", developerPayload, "purchaseState", 0});
        owned.put(token, purchase);
        return purchase;
    }

    /**
     * Forgets every owned purchase (for tests).
     */
    public static void clearPurchases() {
        owned.clear();
    }

    private static String json(Object[] keysAndValues) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void post(final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    callback.run();
                }
            }
        });
    }
}
