/*
 * Builds the PaymentGateway around a Retrofit channel that uses ApiClient's shared service.
 */
package com.welnevo.in4wallet.common;

import com.welnevo.in4wallet.api.ApiClient;
import com.welnevo.in4wallet.gateway.PaymentGateway;
import com.welnevo.in4wallet.gateway.remote.RetrofitPaymentChannel;
import com.welnevo.in4wallet.gateway.source.PaymentChannel;

/**
 * 支付渠道（工厂--可扩展）
 */
public class PaymentChannelFactory {

    public static PaymentGateway create(){
        // A new channel is made on every call, but getInstance keeps the gateway created first, so
        // later channels go unused.
        PaymentChannel channel = new RetrofitPaymentChannel(ApiClient.getService());
        return PaymentGateway.getInstance(channel);
    }

}
