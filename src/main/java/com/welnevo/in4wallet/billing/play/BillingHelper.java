/*
 * Drives one purchase from setup to its final result. startSetup sets setupDone only on success
 * but always calls the SetupListener. launchPurchase then either reports NOT_READY or starts
 * IabHelper's purchase flow, with the PurchaseConsumer as its listener. After a successful
 * purchase the consumer calls verifyPurchase, which passes the purchase and the stored extend
 * value to PaymentPoster. Its loading and verify callbacks show the progress dialog and pass the
 * outcome to dismiss. onPurchaseFinished, the dialog callback method, turns the verified flag into
 * a PurchaseResult for the ResultListener.
 */
package com.welnevo.in4wallet.billing.play;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.welnevo.in4wallet.billing.play.util.IabHelper;
import com.welnevo.in4wallet.billing.play.util.IabResult;
import com.welnevo.in4wallet.billing.play.util.Purchase;
import com.welnevo.in4wallet.common.ResultCode;
import com.welnevo.in4wallet.dialog.ProgressDialogHelper;
import com.welnevo.in4wallet.listener.ResultListener;
import com.welnevo.in4wallet.log.Logger;

public class BillingHelper implements
        Billing.BillingCallback, ProgressDialogHelper.Callback {
    private final String TAG = BillingHelper.class.getSimpleName();

    private FragmentActivity activity;

    private IabHelper iabHelper;
    private ResultListener listener;

    private String extend;
    private BroadcastReceiver receiver;

    //setup 完成 检测 供应链是否初始化完成
    private boolean setupDone;
    private ProgressDialogHelper progressDialog;
    private FragmentManager fragmentManager;
    private PurchaseConsumer consumer;
    /**
     * Created with this helper as its BillingCallback, so loading and verify events come back to
     * onLoadingChanged and onVerifyFinished.
     */
    private PaymentPoster verifier;

    /**
     * iabHelper must exist before the PurchaseConsumer, which keeps its own reference to it. The
     * extend value is stored and later sent to the server.
     */
    public BillingHelper(FragmentActivity activity, String publicKey, String extend, ResultListener listener) {
        this.activity = activity;
        //获取 供应链
        iabHelper = new IabHelper(this.activity, publicKey);
        this.listener = listener;
        this.extend = extend;
        this.consumer = new PurchaseConsumer(this, iabHelper, this.listener);
        //关闭日志
        iabHelper.enableDebugLogging(false);
        //初始化一个进度 dialog
        progressDialog = new ProgressDialogHelper();
        progressDialog.setCallback(this);
        fragmentManager = this.activity.getSupportFragmentManager();
        verifier = new PaymentPoster(this);
    }

    /**
     * 初始化 检测是否成功
     */
    private boolean isSetupSuccessful(IabResult result) {
        // True only when setup reported success and the helper has not been disposed. A failure is
        // logged and leaves setupDone false.
        boolean successful = false;
        if (!result.isSuccess()) {
            Logger.log(TAG, "Problem setting up In-app Billing: " + result);
        } else if (iabHelper != null) {
            successful = true;
        }
        return successful;
    }

    public void dispose() {
        // Cleared first, so a launchPurchase after dispose reports NOT_READY instead of using the
        // released helper.
        setupDone = false;
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
        }
        Log.d(TAG, "Destroying helper.");
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * 处理 返回回来的数据
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // After dispose iabHelper is null and results are dropped. Otherwise IabHelper reports
        // whether it handled the result, and an unhandled result is simply ignored here.
        if (iabHelper != null &&
                iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * 启动 初始化
     * setupListener 回调
     */
    public void startSetup(final SetupListener setupListener) {
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (isSetupSuccessful(result)) {
                    setupDone = true;
                }
                // Called on failure too. The caller always proceeds and learns of a failed setup
                // from launchPurchase's NOT_READY result.
                setupListener.onSetupFinished();
            }
        });
    }

    public void verifyPurchase(IabResult result, Purchase purchase) {
        // Every verification sends the extend value given at construction.
        verifier.postPurchase(result, purchase, extend);
    }


    @Override
    public void onPurchaseFinished(IabResult result, Purchase purchase, boolean verified) {
        // Example: a failed verification gives ofPurchase with code 13 (ERROR_VERIFY), paid=true
        // and consumed=false. A passed verification gives fromResult with the Play result's code
        // and message, and consumed=true.
        if (!verified) {
            listener.onResult(PurchaseResult.ofPurchase(purchase, ResultCode.of(ResultCode.ERROR_VERIFY)));
        } else {
            listener.onResult(PurchaseResult.fromResult(purchase, result));
        }
    }

    public void launchPurchase(String sku, String payload, boolean consumeOnPurchase) {
        //如果没有完成 供应链
        if (!setupDone) {
            listener.onResult(PurchaseResult.fromCode(ResultCode.of(ResultCode.NOT_READY)));
        } else {
            try {
                if (iabHelper != null) {
                    // The flag is set before launching so the consumer already has it when the
                    // purchase finishes. The 1 passed next is the request code that comes back
                    // through handleActivityResult.
                    consumer.setConsumeOnPurchase(consumeOnPurchase);
                    //启动购买
                    iabHelper.launchPurchaseFlow(activity, sku, 1, consumer, payload);
                }
            } catch (IabHelper.IabAsyncInProgressException e) {
                // If another async operation is running, the exception is only printed and the
                // listener gets no result for this call.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        //加载中
        if (isLoading) {
            progressDialog.show(activity.getSupportFragmentManager());
        }
    }


    @Override
    public void onVerifyFinished(IabResult result, Purchase purchase, boolean success) {
        // Hands the Play result, the purchase and the server's verdict to the dialog helper.
        progressDialog.dismiss(result, purchase, success);
    }

    public interface SetupListener {
        void onSetupFinished();
    }

}
