/*
 * Parses the store's purchase JSON once, in the constructor, into the fields the app reads. It
 * keeps the exact JSON text and its signature, which later go to the server unchanged.
 */
package com.welnevo.in4wallet.billing.play.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store returned it: its JSON data and that data's signature.
 */
public class Purchase {
    private final String itemType;
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final String token;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        // Text that is not a JSON object throws JSONException here, which IabHelper reports as
        // code -2.
        JSONObject data = new JSONObject(json);
        this.itemType = itemType;
        // optString gives "" for a missing key, never null, so JSON without purchaseToken yields
        // an empty token.
        this.orderId = data.optString("orderId");
        this.packageName = data.optString("packageName");
        this.sku = data.optString("productId");
        this.token = data.optString("purchaseToken");
        // The string is kept as received because the signature covers these exact bytes, and
        // re-serializing the JSONObject could change them.
        this.originalJson = json;
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + originalJson;
    }
}
