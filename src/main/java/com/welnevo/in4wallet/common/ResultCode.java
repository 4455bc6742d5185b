/*
 * Wraps an integer result code. of makes a new holder for any value, and the constants 10 to 13
 * are the codes this program reports itself.
 */
package com.welnevo.in4wallet.common;

public class ResultCode {

    private int code;

    //未准备好
    public static int NOT_READY = 10;
    //未知错误
    public static int ERROR_UNKNOWN = 11;
    //服务器错误
    public static int ERROR_SERVER = 12;
    //校验错误
    public static int ERROR_VERIFY = 13;

    public static ResultCode of(int code) {
        ResultCode resultCode = new ResultCode();
        resultCode.code = code;
        return resultCode;
    }

    public int getCode() {
        return code;
    }
}
