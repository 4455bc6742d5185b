package com.welnevo.in4wallet.api;

import b.c_2;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PaymentApi {
    @FormUrlEncoded
    @POST("api/sdk/google_pay_oauth.php")
    c_2<BaseResponse>verifyPurchase(
            @Field("order_id") String orderId, //oder—id
            @Field("productId") String productId,  //sku
            @Field("packageName") String packageName,
            @Field("data_json") String dataJson,
            @Field("purchaseToken") String purchaseToken,
            @Field("sign") String sign,
            @Field("extend") String extend // extend 参数
    );
}
