/*
 * JSON reply from the payment server; only code 200 counts as success.
 */
package com.welnevo.in4wallet.api;

/**
 * The payment server's JSON answer, such as {"code":200}.
 */
public class BaseResponse {

    private int code;

    public boolean isSuccessful() {
        return code == 200;
    }
}
