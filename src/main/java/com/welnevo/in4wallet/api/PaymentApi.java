/*
 * Declares the single server call. It is a form-encoded POST that sends a purchase's fields and
 * the extend value under the field names shown, and returns the parsed BaseResponse as an
 * Observable.
 */
package com.welnevo.in4wallet.api;

import rx.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PaymentApi {
    @FormUrlEncoded
    @POST("api/sdk/google_pay_oauth.php")
    Observable<BaseResponse>verifyPurchase(
            @Field("order_id") String orderId, //oder—id
            @Field("productId") String productId,  //sku
            @Field("packageName") String packageName,
            @Field("data_json") String dataJson,
            @Field("purchaseToken") String purchaseToken,
            @Field("sign") String sign,
            @Field("extend") String extend // extend 参数
    );
}
