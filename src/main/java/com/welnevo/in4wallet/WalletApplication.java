/*
 * Application subclass whose onCreate only calls the superclass.
 */
package com.welnevo.in4wallet;

import android.app.Application;

public class WalletApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
