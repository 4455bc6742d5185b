/*
 * Single callback through which BillingHelper and PurchaseConsumer deliver every PurchaseResult;
 * MainActivity implements it.
 */
package com.welnevo.in4wallet.listener;

import com.welnevo.in4wallet.billing.play.PurchaseResult;

/**
 * 添加一个回调方法(回调)
 */
public interface ResultListener {
    void onResult(PurchaseResult result);
}
