/*
 * Stand-in for the OneStore IAP library's purchase client (obfuscated name "f" as the SDK calls
 * it, with its listener types j, a, g, f_2, h and b): a small in-memory store. Connecting always
 * succeeds, billing is supported unless a test sets a service trouble, a product query answers a
 * detail for every requested id, and the purchase flow asks the payer, which never pays unless a
 * test replaces it. Paid purchases stay owned until consumed. Every callback is delivered on the
 * main looper.
 */
package com.a.b.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class f {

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
     * Asked by every purchase flow. Only tests put a paying buyer here.
     */
    public static Payer payer = UNPAID;

    /**
     * The store service's trouble, which the billing support check answers: 0 none, 1 the service
     * cannot be reached, 2 the app failed the store's security check, 3 the store app needs an
     * update. Only tests set one.
     */
    public static int trouble = 0;

    /**
     * Owned purchases not consumed yet, kept for the device's account like the store app does, so
     * every client sees them.
     */
    private static final List<com.a.b.a.g> owned = new ArrayList<>();

    /** Service connection: a() connected, b() disconnected, c() the store app needs an update. */
    public interface j {
        void a();

        void b();

        void c();
    }

    /** Billing support: a() supported, a(d) store error, b() service, c() security, d() update errors. */
    public interface a {
        void a();

        void a(d result);

        void b();

        void c();

        void d();
    }

    /** Product query: a(List) the details, a(d) store error, b() service, c() security, d() update errors. */
    public interface g {
        void a(List<e> productDetails);

        void a(d result);

        void b();

        void c();

        void d();
    }

    /** Purchase flow: a(g) paid, a(d) store error, b() service, c() security, d() update errors. */
    public interface f_2 {
        void a(com.a.b.a.g purchase);

        void a(d result);

        void b();

        void c();

        void d();
    }

    /** Purchase query: a(List, json) the owned purchases, a(d) store error, b() service, c() security, d() update errors. */
    public interface h {
        void a(List<com.a.b.a.g> purchases, String resultJson);

        void a(d result);

        void b();

        void c();

        void d();
    }

    /** Consume: a(g) consumed, a(d) store error, b() service, c() security, d() update errors. */
    public interface b {
        void a(com.a.b.a.g purchase);

        void a(d result);

        void b();

        void c();

        void d();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    /**
     * The in-memory store signs nothing, so the public key is not used.
     */
    public f(Context context, String publicKey) {
    }

    /**
     * Connects to the store service.
     */
    public void a(final j listener) {
        connected = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.a();
            }
        });
    }

    /**
     * Checks billing support: supported, or the service trouble a test set.
     */
    public void a(int apiVersion, final a listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (trouble == 1) {
                    listener.b();
                } else if (trouble == 2) {
                    listener.c();
                } else if (trouble == 3) {
                    listener.d();
                } else {
                    listener.a();
                }
            }
        });
    }

    /**
     * Queries the details of the given products; the product name is its id.
     */
    public void a(int apiVersion, final ArrayList<String> productIds, final String productType, final g listener) {
        post(new Runnable() {
            @Override
            public void run() {
                List<e> details = new ArrayList<>();
                for (String productId : productIds) {
                    details.add(new e(productId, productType, productId));
                }
                listener.a(details);
            }
        });
    }

    /**
     * Launches the purchase flow: the payer answers in place of the payment screen. A paid
     * purchase becomes owned; an unpaid one ends as a canceled flow (code 1).
     */
    public void a(int apiVersion, Activity activity, int requestCode, final String productId, String productName, String productType,
                  final String developerPayload, String gameUserId, boolean promotionApplicable, final f_2 listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (payer.pay(productId, developerPayload)) {
                    listener.a(recordPurchase(productId, developerPayload));
                } else {
                    listener.a(new d(1, "User canceled: purchase not paid"));
                }
            }
        });
    }

    /**
     * Handles the purchase data of a payment screen's activity result. This store answers the
     * flow without a screen, so no activity result ever carries its purchase data.
     */
    public boolean a(Intent data) {
        return false;
    }

    /**
     * Lists the owned purchases not consumed yet, with the same purchases as a JSON array.
     */
    public void a(int apiVersion, String productType, final h listener) {
        post(new Runnable() {
            @Override
            public void run() {
                List<com.a.b.a.g> purchases = new ArrayList<>(owned);
                List<String> json = new ArrayList<>();
                for (com.a.b.a.g purchase : purchases) {
                    json.add(purchase.e());
                }
                listener.a(purchases, "[" + TextUtils.join(",", json) + "]");
            }
        });
    }

    /**
     * Consumes an owned purchase, found by its order id; an unknown one is an error (code 8).
     */
    public void a(int apiVersion, final com.a.b.a.g purchase, final b listener) {
        post(new Runnable() {
            @Override
            public void run() {
                for (com.a.b.a.g item : owned) {
                    if (item.b().equals(purchase.b())) {
                        owned.remove(item);
                        listener.a(item);
                        return;
                    }
                }
                listener.a(new d(8, "Item not owned: " + purchase.b()));
            }
        });
    }

    /**
     * Ends the connection: callbacks not delivered yet are dropped.
     */
    public void a() {
        connected = false;
    }

    /**
     * Would open the store app's install or update page. The in-memory store is always installed
     * and current, so there is nothing to open.
     */
    public static void a(Activity activity) {
    }

    /**
     * Records an owned purchase as a paid flow does (tests also use it to seed purchases made
     * earlier) and returns it.
     */
    public static com.a.b.a.g recordPurchase(String productId, String developerPayload) {
        String orderId = UUID.randomUUID().toString();
        try {
            String json = new JSONObject()
                    .put("orderId", orderId)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("developerPayload", developerPayload)
                    .put("purchaseState", 0)
                    .toString();
            com.a.b.a.g purchase = new com.a.b.a.g(orderId, productId, json);
            owned.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Forgets every owned purchase (for tests).
     */
    public static void clearPurchases() {
        owned.clear();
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
