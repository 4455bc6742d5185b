/*
 * Adapts PaymentApi to the PaymentChannel interface, so the gateway can send verifications over
 * Retrofit.
 */
package com.welnevo.in4wallet.gateway.remote;

import rx.Observable;

import com.welnevo.in4wallet.api.BaseResponse;
import com.welnevo.in4wallet.api.PaymentApi;
import com.welnevo.in4wallet.gateway.source.PaymentChannel;

public class RetrofitPaymentChannel implements PaymentChannel {

    public PaymentApi api;

    public RetrofitPaymentChannel(PaymentApi api) {
        this.api = api;
    }

    @Override
    public Observable<BaseResponse> verify(String orderId, String productId,
                                    String packageName, String dataJson, String purchaseToken,
                                    String sign, String extend) {
        // Arguments pass through in the same order. The returned Observable does no work until it
        // is subscribed, which PaymentPoster does on the IO scheduler.
        return api.verifyPurchase(orderId, productId, packageName, dataJson, purchaseToken, sign, extend);
    }
}
