package com.welnevo.in4wallet.billing.play;

import com.welnevo.in4wallet.billing.play.util.IabResult;
import com.welnevo.in4wallet.billing.play.util.Purchase;

/**
 * Callbacks PaymentPoster uses to report loading state and the server verification outcome.
 */
public interface Billing {
    interface BillingCallback {

        //设置加载状态
        void onLoadingChanged(boolean loading);

        /**
         * 支付验证结果
         *
         * @param result       支付的结果
         * @param purchase   支付的内容
         * @param verifyResult 支付结果
         */
        void onVerifyFinished(IabResult result,
                              Purchase purchase, boolean verifyResult);
    }
}
