/*
 * Receives the Play purchase result and the consume result for BillingHelper. After a failed
 * purchase it reports fromFailure to the ResultListener directly. After a successful one it starts
 * consumption if asked to, then asks BillingHelper to verify the purchase with the server.
 * consumeOnPurchase must be set through setConsumeOnPurchase before the flow starts, which
 * launchPurchase does.
 */
package com.welnevo.in4wallet.billing.play;

import com.welnevo.in4wallet.billing.play.util.IabHelper;
import com.welnevo.in4wallet.billing.play.util.IabResult;
import com.welnevo.in4wallet.billing.play.util.Purchase;
import com.welnevo.in4wallet.listener.ResultListener;
import com.welnevo.in4wallet.log.Logger;

public class PurchaseConsumer
        implements IabHelper.OnIabPurchaseFinishedListener
        , IabHelper.OnConsumeFinishedListener {
    private static final String TAG = PurchaseConsumer.class.getSimpleName();

    private IabHelper iabHelper;
    private ResultListener listener;
    private BillingHelper helper;

    private boolean consumeOnPurchase;

    public PurchaseConsumer(BillingHelper helper, IabHelper iabHelper, ResultListener listener) {
        this.helper = helper;
        this.iabHelper = iabHelper;
        this.listener = listener;
    }

    /**
     * Consumes only when the caller asked for it and a purchase exists. If another async operation
     * is running, consumeAsync throws; this is logged and otherwise ignored.
     */
    private void consumeIfNeeded(Purchase purchase) {
        if (consumeOnPurchase && purchase != null) {
            try {
                iabHelper.consumeAsync(purchase, this);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
                Logger.log(TAG, "Error consuming gas. Another async operation in progress.");
            }
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // if we were disposed of in the meantime, quit.
        // 检测更新是否正常
        if (iabHelper == null || result.isFailure()) {
            // 检测 是否已经拥有
            if (7 == result.getResponse()) {
                // Even on failure, a response of 7 still starts consumption when requested, before
                // the failure is reported.
                consumeIfNeeded(purchase);
            }
            // fromFailure leaves paid false, so the activity returns RESULT_FAILURE with this code
            // and message.
            listener.onResult(PurchaseResult.fromFailure(purchase, result));
            return;
        }
        // Consumption is started and verification is posted right after it; verification does not
        // wait for the consume result.
        consumeIfNeeded(purchase);
        helper.verifyPurchase(result, purchase);
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        Logger.log(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

        // if we were disposed of in the meantime, quit.
        if (iabHelper == null) return;
        // 消耗失败时不做处理
        if (!result.isSuccess()) {
        }
    }

    public void setConsumeOnPurchase(boolean consumeOnPurchase) {
        this.consumeOnPurchase = consumeOnPurchase;
    }
}
