/*
 * Stand-in for the Play store's In-app Billing service, which can't be had here; it is not the
 * store. It answers unpaid: no purchase is offered (response 1, user canceled) unless a test's
 * own call to setPurchase has set one. Methods the app does not call answer 3.
 */
package com.welnevo.in4wallet.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class StandInStore extends IInAppBillingService.Stub {
    private static final int BILLING_UNAVAILABLE = 3;

    private final Context context;
    private String purchaseJson;
    private String purchaseSignature;
    private String purchaseToken;

    public StandInStore(Context context) {
        this.context = context;
    }

    /**
     * For tests only: the purchase that the store's buy screen answers with.
     */
    public void setPurchase(String json, String signature) throws JSONException {
        purchaseToken = new JSONObject(json).getString("purchaseToken");
        purchaseJson = json;
        purchaseSignature = signature;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers 0 whatever the arguments; the real service answers by the API version and item
        // type asked for, for example 3 for an unsupported version.
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        // Ignores sku, type and payload and returns the purchase setPurchase set; the real service
        // opens a buy screen for that sku and writes the payload into the purchase data.
        if (purchaseJson == null) {
            return response(1);
        }
        Intent answer = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson)
                .putExtra("INAPP_DATA_SIGNATURE", purchaseSignature);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, answer, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchaseToken.equals(this.purchaseToken) ? 0 : 8;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
                               String continuationToken) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName,
                                            List<String> oldSkus, String newSku, String type,
                                            String developerPayload) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku,
                                          String type, String developerPayload, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
                                     String continuationToken, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type,
                                             Bundle extraParams) {
        return BILLING_UNAVAILABLE;
    }
}
