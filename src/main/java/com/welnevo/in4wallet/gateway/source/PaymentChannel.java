/*
 * Contract for sending a purchase's fields and the extend value to a verifier, returning the
 * parsed response as an Observable.
 */
package com.welnevo.in4wallet.gateway.source;

import rx.Observable;

import com.welnevo.in4wallet.api.BaseResponse;

public interface PaymentChannel {
    Observable<BaseResponse> verify(String orderId, String productId, String packageName,
                             String dataJson, String purchaseToken, String sign, String extend);
}
