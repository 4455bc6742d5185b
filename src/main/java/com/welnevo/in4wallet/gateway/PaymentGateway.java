/*
 * A single shared PaymentChannel that forwards verify calls to the channel it was first created
 * with.
 */
package com.welnevo.in4wallet.gateway;

import rx.Observable;

import com.welnevo.in4wallet.api.BaseResponse;
import com.welnevo.in4wallet.gateway.source.PaymentChannel;

public class PaymentGateway implements PaymentChannel {
    private static PaymentGateway instance;
    private PaymentChannel channel;

    private PaymentGateway(PaymentChannel channel) {
        this.channel = channel;
    }

    /**
     * Lazy creation is synchronized: the first caller's channel is kept, and every later argument
     * is ignored. For example, two factory calls return the same gateway, which wraps the first
     * RetrofitPaymentChannel.
     */
    public static synchronized PaymentGateway getInstance(PaymentChannel channel) {
        if (instance == null) {
            instance = new PaymentGateway(channel);
        }
        return instance;
    }

    @Override
    public Observable<BaseResponse> verify(String orderId, String productId, String packageName, String dataJson, String purchaseToken, String sign, String extend) {
        return channel.verify(orderId, productId, packageName, dataJson, purchaseToken, sign, extend);
    }
}
