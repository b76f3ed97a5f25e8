/*
 * Wraps one product's detail JSON together with a key supplied by the caller. The constructor
 * parses productId, type, price, title and description once, and a missing field becomes an empty
 * string through optString. Only the product id has a getter, and toString echoes the raw JSON.
 */
package com.dranoto.sdk.billing.playstore;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class SkuDetails
{
    String productKey;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;

    public SkuDetails(String productKey, String json)
    {
        this.productKey = productKey;
        this.json = json;

        JSONObject jo = null;
        try
        {
            jo = new JSONObject(this.json);
            productId = jo.optString("productId");
            type = jo.optString("type");
            price = jo.optString("price");
            title = jo.optString("title");
            description = jo.optString("description");
        } catch (Throwable t)
        {
            // A parse error propagates to the caller without being declared
            throw rethrowUnchecked(t);
        }
    }

    public String getProductId()
    {
        return productId;
    }

    @Override
    public String toString()
    {
        return "SkuDetails:" + json;
    }

    /**
     * The unchecked cast to T lets a checked JSONException leave a constructor that declares none.
     * The RuntimeException return type exists only so callers can write throw in front of the
     * call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
