/*
 * Writes every log line at debug level under the caller's tag.
 */
package com.welnevo.in4wallet.log;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log.
 */
public class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
