/*
 * Binds to the store's billing service and runs purchases and consumes through it. startSetup must
 * report success before launchPurchaseFlow or consumeAsync, because both use the bound service. A
 * purchase is launched as an intent sender, and its answer comes back as an activity result. The
 * caller forwards that result to handleActivityResult, which checks the signature and parses the
 * purchase. The busy flag that flagStartAsync sets is cleared on every end path, and dispose
 * unbinds and drops the waiting listener.
 */
package com.welnevo.in4wallet.billing.play.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.welnevo.in4wallet.log.Logger;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The app's connection to the Play store's In-app Billing service, API version 3, for items of
 * type "inapp". One purchase or consume runs at a time.
 */
public class IabHelper {
    private static final String TAG = IabHelper.class.getSimpleName();
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Keys of the Bundles and result Intent extras that the store answers with.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    // The store's codes 0 to 8; the helper's own codes, where the store gave none, are negative.
    private static final String[] STORE_MESSAGES = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error",
            "Item already owned", "Item not owned"};
    /**
     * Reported when no store service resolves or binding fails, so the caller sees the store's own
     * "Billing unavailable" message.
     */
    private static final int BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own failures. storeResult would call them "Unknown store response", so each is
     * built with its own message instead.
     */
    private static final int REMOTE_EXCEPTION = -1;
    private static final int BAD_RESPONSE = -2;
    private static final int VERIFICATION_FAILED = -3;
    private static final int SEND_INTENT_FAILED = -4;
    private static final int USER_CANCELLED = -5;

    private final Context context;
    private final String base64PublicKey;
    private final String packageName;
    private boolean debugLog = true;
    /**
     * Cleared on the main thread in every end path: a failed launch, handleActivityResult, or the
     * consume callback.
     */
    private boolean asyncInProgress;
    private ServiceConnection connection;
    /**
     * Set by onServiceConnected and nulled on disconnect or dispose. launchPurchaseFlow and
     * consumeAsync use it without a null check, so setup must have succeeded first.
     */
    private IInAppBillingService service;
    private int requestCode;
    /**
     * Non-null only while a launched purchase awaits its activity result; handleActivityResult
     * claims a result only then.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
        this.packageName = context.getPackageName();
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    private void logDebug(String message) {
        if (debugLog) {
            Logger.log(TAG, message);
        }
    }

    /**
     * Maps store codes 0 to 8 to their messages, so 7 gives "Item already owned"; 9 or any
     * negative code gives "Unknown store response".
     */
    private static IabResult storeResult(int response) {
        String message = response >= 0 && response < STORE_MESSAGES.length
                ? STORE_MESSAGES[response] : "Unknown store response";
        return new IabResult(response, message);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Code 0 means the store supports in-app billing API version 3 for this
                    // package; any other code reaches the listener with its store message.
                    result = storeResult(service.isBillingSupported(API_VERSION, packageName,
                            ITEM_TYPE_INAPP));
                } catch (RemoteException e) {
                    result = new IabResult(REMOTE_EXCEPTION, "Remote exception during setup");
                }
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // The package manager query catches a device without the store. If either check fails, the
        // listener gets code 3 synchronously and connection stays null, so dispose unbinds
        // nothing.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(storeResult(BILLING_UNAVAILABLE));
            return;
        }
        connection = serviceConnection;
    }

    /**
     * A purchase result arriving after this makes handleActivityResult return false. A second call
     * finds connection null and skips unbinding.
     */
    public void dispose() {
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Throws while a purchase or consume is running; otherwise marks one as started, which its end
     * path must clear.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start " + operation
                    + " because another async operation is in progress.");
        }
        asyncInProgress = true;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, packageName, sku, ITEM_TYPE_INAPP, payload);
            int response = buy.getInt(RESPONSE_CODE);
            // Only code 0 carries a buy intent. Any other code ends the flow below with its store
            // message, so 1 gives "User canceled".
            if (response == 0) {
                PendingIntent buyIntent = buy.getParcelable(BUY_INTENT);
                // Stored before launching so handleActivityResult can match the result;
                // asyncInProgress stays set until then.
                this.requestCode = requestCode;
                purchaseListener = listener;
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                return;
            }
            failure = storeResult(response);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // A RemoteException is reported under this code too, not under REMOTE_EXCEPTION.
            failure = new IabResult(SEND_INTENT_FAILED, "Failed to send the buy intent: " + e);
        }
        // State is cleared before the listener runs, so the listener may start another operation.
        purchaseListener = null;
        asyncInProgress = false;
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Returns false for a request that is not the running purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A purchase launched with code 1 ignores a result for code 2, and after dispose every
        // result is ignored.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any check, so every claimed result ends the flow whatever its outcome.
        purchaseListener = null;
        asyncInProgress = false;

        // Null data reads as an empty intent: response 0 and no purchase extras. RESULT_CANCELED
        // then gives -5, and RESULT_OK gives -2.
        Intent answer = data == null ? new Intent() : data;
        int response = answer.getIntExtra(RESPONSE_CODE, 0);
        String json = answer.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = answer.getStringExtra(INAPP_DATA_SIGNATURE);
        IabResult result;
        Purchase purchase = null;
        // The store's code is checked first, so code 6 with RESULT_OK still reports 6.
        if (response != 0) {
            result = storeResult(response);
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(USER_CANCELLED, "Purchase canceled");
        } else if (json == null || signature == null) {
            result = new IabResult(BAD_RESPONSE, "The store returned no purchase data");
        } else if (!verifySignature(json, signature)) {
            result = new IabResult(VERIFICATION_FAILED, "Signature verification failed");
        } else {
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
                result = new IabResult(0, "Success");
            } catch (JSONException e) {
                result = new IabResult(BAD_RESPONSE, "Failed to parse purchase data");
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Checks the store's SHA1withRSA signature of the purchase data against the base64 X.509
     * public key; a key that does not parse refuses every purchase.
     */
    private boolean verifySignature(String json, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key is decoded and parsed on every call. A bad key, bad base64 or malformed
            // signature throws into the catch below and yields false.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature check failed: " + e);
            return false;
        }
    }

    /**
     * Consumes off the main thread and reports on it.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        // Captured now, so a dispose on the main thread while the consume runs can't null it under
        // the thread.
        final IInAppBillingService store = service;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult consumed;
                try {
                    // consumePurchase is a blocking binder call, hence the thread; the store
                    // answers 0 when consumed and 8 when the item isn't owned.
                    consumed = storeResult(store.consumePurchase(API_VERSION, packageName,
                            purchase.getToken()));
                } catch (RemoteException e) {
                    consumed = new IabResult(REMOTE_EXCEPTION, "Remote exception while consuming");
                }
                final IabResult result = consumed;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread before the listener runs, so the listener may
                        // start another operation.
                        asyncInProgress = false;
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * purchase is null on every failure; it is set only once the signature verified and the JSON
     * parsed.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
