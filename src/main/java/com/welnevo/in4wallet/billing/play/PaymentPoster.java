/*
 * Sends a finished purchase to the server for verification and reports back through a
 * BillingCallback. postPurchase signals loading, then passes the purchase's order id, sku, package
 * name, original JSON, token, signature and the extend value to the PaymentGateway. The request
 * runs on the IO scheduler, and its result is delivered on the main thread. onNext or onError then
 * ends loading and calls onVerifyFinished, with the server's success flag or with false.
 */
package com.welnevo.in4wallet.billing.play;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.welnevo.in4wallet.api.BaseResponse;
import com.welnevo.in4wallet.billing.play.util.IabResult;
import com.welnevo.in4wallet.billing.play.util.Purchase;
import com.welnevo.in4wallet.common.PaymentChannelFactory;
import com.welnevo.in4wallet.gateway.PaymentGateway;

/**
 * 支付发布  消费类
 */
public class PaymentPoster {

    //这个接口被使用(上传订单信息)
    private PaymentGateway paymentChannel;
    private Billing.BillingCallback callback;

    public PaymentPoster(Billing.BillingCallback callback) {
        this.callback = callback;
        // The factory returns the process-wide gateway, so every poster shares one channel.
        paymentChannel = PaymentChannelFactory.create();
    }

    //上传订单信息
    public void postPurchase(final IabResult result,
                             final Purchase purchase, String extend) {
        // purchase must be non-null, because each of its fields is read before the request starts.
        // Loading is raised before subscribing, so it covers the whole call.
        callback.onLoadingChanged(true);
        paymentChannel.verify(
                purchase.getOrderId(),
                purchase.getSku(),
                purchase.getPackageName(),
                purchase.getOriginalJson(),
                purchase.getToken(),
                purchase.getSignature(),
                extend)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseResponse>() {
                    // Nothing to do here, because onNext or onError already reported the outcome.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onLoadingChanged(false);
                        // On any request or parsing error success is false. The purchase is passed
                        // through so that the caller still gets its raw fields.
                        callback.onVerifyFinished(result, purchase, false);
                    }

                    @Override
                    public void onNext(BaseResponse response) {
                        callback.onLoadingChanged(false);

                        // The response's isSuccessful flag becomes the verification result.
                        callback.onVerifyFinished(result, purchase, response.isSuccessful());
                    }
                });
    }
}
