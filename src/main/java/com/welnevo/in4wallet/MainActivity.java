/*
 * Runs one Google Play purchase for a calling app and returns the outcome as an activity result.
 * onCreate reads the sku, payload, extend value and consume flag from the launching intent, builds
 * a BillingHelper and starts setup. onSetupFinished then launches the purchase, and
 * onActivityResult forwards the Play response back into the helper. Every outcome reaches
 * onResult, which packs the PurchaseResult into a result intent and finishes the activity.
 * onDestroy releases the helper.
 */
package com.welnevo.in4wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.welnevo.in4wallet.billing.play.BillingHelper;
import com.welnevo.in4wallet.billing.play.BillingHelper.SetupListener;
import com.welnevo.in4wallet.billing.play.PurchaseResult;
import com.welnevo.in4wallet.billing.play.util.Purchase;
import com.welnevo.in4wallet.common.ResultHolder;
import com.welnevo.in4wallet.listener.ResultListener;
import com.qm.android.qmonster.R;

public class MainActivity extends AppCompatActivity implements ResultListener, SetupListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    private BillingHelper billingHelper;
    private String sku;
    private String payload;
    private String extend;
    private boolean consumed;
    /**
     * Codes start at RESULT_FIRST_USER (1), so success, failure and cancel are 1, 2 and 3 and
     * cannot clash with the platform's RESULT_OK or RESULT_CANCELED.
     */
    private final int RESULT_SUCCESS = Activity.RESULT_FIRST_USER;
    private final int RESULT_FAILURE = Activity.RESULT_FIRST_USER + 1;
    private final int RESULT_CANCELED = Activity.RESULT_FIRST_USER + 2;


    @Override
    public void onResult(PurchaseResult result) {
        Intent intent = new Intent();
        // Paid results (from fromResult or ofPurchase) return RESULT_SUCCESS even when server
        // verification failed. Unpaid ones (from fromCode or fromFailure) return RESULT_FAILURE
        // with a code and message.
        if (result.isPaid()) {
            Purchase purchase = result.getPurchase();
            if (purchase != null) {
                intent.putExtra("sku", purchase.getSku());
                intent.putExtra("itemtype", purchase.getItemType());
            }

            // Inside this branch paid is true, so verifyFailed equals !consumed. Example:
            // ofPurchase after a failed verification has paid=true and consumed=false, giving
            // uploadsuccess=false, uploaderror=true and the raw purchase fields below. fromResult
            // gives uploadsuccess=true and no raw fields.
            boolean verifyFailed = result.isPaid() && !result.isConsumed();
            intent.putExtra("uploadsuccess", result.isConsumed());
            intent.putExtra("uploaderror", verifyFailed);

            if (verifyFailed && purchase != null) {
                intent.putExtra("orderId", purchase.getOrderId());
                intent.putExtra("packageName", purchase.getPackageName());
                intent.putExtra("originalJson", purchase.getOriginalJson());
                intent.putExtra("token", purchase.getToken());
                intent.putExtra("signature", purchase.getSignature());
            }
            setResult(RESULT_SUCCESS, intent);
        } else {
            // For fromCode results the message is null; for example NOT_READY sends code 10 and no
            // message.
            intent.putExtra("code", result.getCode());
            intent.putExtra("message", result.getMessage());
            setResult(RESULT_FAILURE, intent);
        }
        finish();
    }

    @Override
    public void onSetupFinished() {
        // Also called when setup failed; launchPurchase then reports NOT_READY through onResult,
        // so the activity still finishes.
        billingHelper.launchPurchase(sku, payload, consumed);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the billing helper, which lets IabHelper decide
        // whether the request code belongs to its purchase flow.
        billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //  隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏状态栏
        //定义全屏参数
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        //设置Flag标识
        getWindow().setFlags(flag, flag);

        super.onCreate(savedInstanceState);
        // The title and fullscreen window settings are applied above this call because Android
        // requires window features to be requested before content is added.
        setContentView(R.layout.activity_main);

        //接收传进来的 数据 值
        sku = getIntent().getStringExtra("key_sku");
        payload = getIntent().getStringExtra("key_payload");
        extend = getIntent().getStringExtra("key_extend");
        // A missing key_consumed extra defaults to true, so purchases are consumed unless the
        // caller asks otherwise.
        consumed = getIntent().getBooleanExtra("key_consumed", true);
        // Copies the caller's res extra into a process-wide static that other code can read.
        ResultHolder.result = getIntent().getStringExtra("res");
        String publicKey = getString(R.string.base_public_key);
        // Passing this activity as the listener routes every outcome to onResult, NOT_READY
        // included.
        billingHelper = new BillingHelper(this, publicKey, extend, this);
        billingHelper.startSetup(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the IabHelper and clears setupDone in the helper.
        billingHelper.dispose();
    }

}
