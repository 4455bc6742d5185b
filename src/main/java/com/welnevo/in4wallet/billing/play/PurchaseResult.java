/*
 * Carries one purchase outcome to the ResultListener, built only through four static factories
 * that set paid and consumed. fromCode sets just a code (paid=false). fromFailure copies the Play
 * code and message (paid=false). ofPurchase marks a paid purchase whose server verification failed
 * (paid=true, consumed=false), and fromResult marks a paid and verified one (paid=true,
 * consumed=true). MainActivity maps paid to its success or failure result, and consumed to upload
 * success.
 */
package com.welnevo.in4wallet.billing.play;

import com.welnevo.in4wallet.billing.play.util.IabResult;
import com.welnevo.in4wallet.billing.play.util.Purchase;
import com.welnevo.in4wallet.common.ResultCode;

public class PurchaseResult {
    //返回错误码
    private int code;
    //返回错误信息
    private String message;
    //是否支付成功
    private boolean paid;
    //是否上传成功
    private boolean consumed;
    //购买数据
    private Purchase purchase;

    public static PurchaseResult fromCode(ResultCode code) {
        PurchaseResult result = new PurchaseResult();
        result.code = code.getCode();
        return result;
    }

    public static PurchaseResult ofPurchase(Purchase purchase, ResultCode code) {
        PurchaseResult result = new PurchaseResult();
        // A null code leaves code at 0.
        if (code != null) {
            result.code = code.getCode();
        }
        result.purchase = purchase;
        result.paid = true;
        result.consumed = false;
        return result;
    }

    public static PurchaseResult fromResult(Purchase purchase, IabResult res) {
        PurchaseResult result = new PurchaseResult();
        // The code and message come from the Play result, not from ResultCode.
        result.code = res.getResponse();
        result.message = res.getMessage();
        result.purchase = purchase;
        result.paid = true;
        result.consumed = true;
        return result;
    }

    public static PurchaseResult fromFailure(Purchase purchase, IabResult res) {
        PurchaseResult result = new PurchaseResult();
        result.code = res.getResponse();
        result.message = res.getMessage();
        result.purchase = purchase;
        return result;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public boolean isPaid() {
        return paid;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    @Override
    public String toString() {
        // consumed is not included in the string.
        return "PurchaseResult{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", paid=" + paid +
                ", purchase=" + purchase +
                '}';
    }
}
