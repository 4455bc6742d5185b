/*
 * Runs MainActivity from the command line inside Robolectric and prints the result it finishes
 * with. main turns each key=value argument into a system property prefixed with start., runs the
 * run test through JUnitCore and exits 0 or 1. run reads those properties back to build the
 * intent. installStore, startForResult and idleUntil are shared with MainActivityTest.
 */
package com.welnevo.in4wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.welnevo.in4wallet.stubs.StandInStore;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: plays the app that starts MainActivity for a result, under Robolectric, and prints
 * the result. Arguments are key=value: key_sku, key_payload, key_extend, key_consumed and res
 * become the intent's extras; store=off leaves the device without the stand-in store.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * String extras; key_consumed is left out because it goes in as a boolean.
     */
    private static final String[] KEYS = {"key_sku", "key_payload", "key_extend", "res"};

    public static void main(String[] args) {
        for (String arg : args) {
            // Limit 2 keeps any later '=' in the value, so key_extend=a=b gives "a=b"; a bare key
            // gives an empty value.
            String[] pair = arg.split("=", 2);
            System.setProperty("start." + pair[0], pair.length > 1 ? pair[1] : "");
        }
        // Running through JUnitCore gives run the Robolectric environment; run is Start's only
        // test.
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Installs the store as the device's Play store billing service.
     */
    static void installStore(Application app, StandInStore store) {
        // Must equal the intent IabHelper.startSetup binds, or neither the query nor the bind
        // would find the store.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = StandInStore.class.getName();
        // Makes queryIntentServices non-empty for that intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        // bindService then connects the store's binder and reaches onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
    }

    /**
     * Starts MainActivity and runs what its start posts to the main looper.
     */
    static ActivityController<MainActivity> startForResult(Intent intent) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the posted service connection and what follows, so setup and the purchase launch
        // have happened on return.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Runs the main looper until done, or for five seconds.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 polls of 10 ms, about five seconds. It returns quietly if done never holds, so
        // callers check afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Any value but "off", or no value, installs the store.
        if (!"off".equals(System.getProperty("start.store"))) {
            installStore(app, new StandInStore(app));
        }
        Intent intent = new Intent(app, MainActivity.class);
        for (String key : KEYS) {
            // A key not given puts a null string extra.
            intent.putExtra(key, System.getProperty("start." + key));
        }
        String consumed = System.getProperty("start.key_consumed");
        if (consumed != null) {
            // parseBoolean gives false for anything but "true" in any letter case.
            intent.putExtra("key_consumed", Boolean.parseBoolean(consumed));
        }
        MainActivity main = startForResult(intent).get();
        idleUntil(main::isFinishing);
        ShadowActivity activity = shadowOf(main);
        System.out.println("result code: " + activity.getResultCode());
        // There is no result intent when the activity finished without setting one; only the code
        // is printed then.
        Bundle extras = activity.getResultIntent() == null ? null : activity.getResultIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                System.out.println(key + ": " + extras.get(key));
            }
        }
    }
}
