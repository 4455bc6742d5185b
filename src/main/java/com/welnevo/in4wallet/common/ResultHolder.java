/*
 * Holds one process-wide string, set by MainActivity from the res intent extra.
 */
package com.welnevo.in4wallet.common;

/**
 * @Description: 简单解决输入和输出值
 */
public class ResultHolder {

    public static String result;
}
