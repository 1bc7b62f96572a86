// Stand-in for the Play Billing client: a product as the store describes it in JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final String sku;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        originalJson = jsonSkuDetails;
        sku = new JSONObject(jsonSkuDetails).optString("productId");
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
