/*
 * Robolectric tests that start MainActivity as a calling app would and read the result it finishes
 * with. One MockWebServer plays the payment server for all tests. The verify tests pass the
 * signature check by clearing IabHelper's busy flag through reflection and calling the consumer
 * directly.
 */
package com.welnevo.in4wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.welnevo.in4wallet.billing.play.PurchaseConsumer;
import com.welnevo.in4wallet.billing.play.util.IabResult;
import com.welnevo.in4wallet.billing.play.util.Purchase;
import com.welnevo.in4wallet.stubs.StandInStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URLDecoder;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The jobs, through MainActivity as the start joins it. Tests that follow a verified purchase
 * begin behind the purchase check, at PurchaseConsumer.onIabPurchaseFinished.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Carries the keys Purchase reads, so parsing gives order o1, sku gas and token t1; the same
     * text is expected verbatim in the posted body.
     */
    private static final String JSON = "{\"orderId\":\"o1\",\"packageName\":\"com.qm.android.qmonster\","
            + "\"productId\":\"gas\",\"purchaseToken\":\"t1\"}";
    /**
     * Fails verification against the app's key, which is why the verify tests start behind the
     * check.
     */
    private static final String SIGNATURE = "c2lnbmF0dXJl";
    /**
     * One server for all tests; answers and recorded requests queue in order across them.
     */
    private static final MockWebServer server = new MockWebServer();

    @BeforeClass
    public static void startServer() throws Exception {
        server.start();
        // Set before any activity starts; verify expects the app's requests at this server.
        System.setProperty("in4wallet.api.url", server.url("/").toString());
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A fresh store for each start, installed before launch so setup binds it. Without a purchase,
     * its getBuyIntent answers 1 and the activity finishes at once.
     */
    private ActivityController<MainActivity> start(boolean withPurchase) throws Exception {
        StandInStore store = new StandInStore(app);
        if (withPurchase) {
            store.setPurchase(JSON, SIGNATURE);
        }
        Start.installStore(app, store);
        return Start.startForResult(new Intent(app, MainActivity.class)
                .putExtra("key_sku", "gas").putExtra("key_payload", "p").putExtra("key_extend", "ext"));
    }

    /**
     * The extras a successful buy screen returns, with the same JSON and signature the store
     * holds.
     */
    private static Intent storeAnswer() {
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", JSON).putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
    }

    private static Field field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The state after the store's answer has passed the purchase check: the purchase flow has
     * ended and the consumer gets the purchase.
     */
    private static PurchaseConsumer behindTheCheck(Activity activity) throws Exception {
        Object billingHelper = field(activity, "billingHelper").get(activity);
        Object iabHelper = field(billingHelper, "iabHelper").get(billingHelper);
        // handleActivityResult clears this when a flow ends. Without it, flagStartAsync would
        // refuse the consume that the consumer starts.
        field(iabHelper, "asyncInProgress").setBoolean(iabHelper, false);
        return (PurchaseConsumer) field(billingHelper, "consumer").get(billingHelper);
    }

    /**
     * RESULT_FIRST_USER marks a purchase that reached the server, whatever its verdict;
     * RESULT_FIRST_USER + 1 marks every earlier failure.
     */
    private static Bundle result(Activity activity, int expectedCode) {
        assertTrue(activity.isFinishing());
        assertEquals(expectedCode, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getExtras();
    }

    @Test
    public void billingNotReadyWithoutStore() throws Exception {
        // No store is installed, so setup fails at once and the activity finishes with code 10.
        Intent intent = new Intent(app, MainActivity.class).putExtra("key_sku", "gas");
        Bundle result = result(Start.startForResult(intent).get(), Activity.RESULT_FIRST_USER + 1);
        assertEquals(10, result.getInt("code"));
    }

    @Test
    public void storeCancelIsReturnedWithItsCodeAndMessage() throws Exception {
        Bundle result = result(start(false).get(), Activity.RESULT_FIRST_USER + 1);
        assertEquals(1, result.getInt("code"));
        assertEquals("User canceled", result.getString("message"));
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyFails() throws Exception {
        MainActivity activity = start(true).get();
        assertFalse(activity.isFinishing());
        // The purchase waits for the buy screen, which was launched with request code 1.
        assertEquals(1, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // The answer's signature fails verifySignature, giving -3 and no purchase fields.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, storeAnswer());
        Bundle result = result(activity, Activity.RESULT_FIRST_USER + 1);
        assertEquals(-3, result.getInt("code"));
        assertFalse(result.containsKey("sku"));
    }

    @Test
    public void storeAnswersThatAreNoPurchaseFail() throws Exception {
        MainActivity ignored = start(true).get();
        // Request code 2 isn't the running purchase's, so handleActivityResult returns false and
        // the activity keeps waiting.
        shadowOf(ignored).callOnActivityResult(2, Activity.RESULT_OK, storeAnswer());
        assertFalse(ignored.isFinishing());

        // Traced through handleActivityResult: null data with RESULT_CANCELED gives -5, store code
        // 6 wins over RESULT_OK, and null data with RESULT_OK has no purchase data, giving -2.
        Intent[] answers = {null, new Intent().putExtra("RESPONSE_CODE", 6), null};
        int[] resultCodes = {Activity.RESULT_CANCELED, Activity.RESULT_OK, Activity.RESULT_OK};
        int[] expected = {-5, 6, -2};
        for (int i = 0; i < answers.length; i++) {
            MainActivity activity = start(true).get();
            shadowOf(activity).callOnActivityResult(1, resultCodes[i], answers[i]);
            assertEquals(expected[i], result(activity, Activity.RESULT_FIRST_USER + 1).getInt("code"));
        }
    }

    @Test
    public void alreadyOwnedPurchaseIsConsumedAndReportedAsFailure() throws Exception {
        MainActivity activity = start(true).get();
        // Code 7 with a purchase: the owned item is consumed and the failure is returned.
        behindTheCheck(activity).onIabPurchaseFinished(new IabResult(7, "Item already owned"),
                new Purchase("inapp", JSON, SIGNATURE));
        assertEquals(7, result(activity, Activity.RESULT_FIRST_USER + 1).getInt("code"));

        // The consume runs on its own thread. Its log line shows response 0 because token t1
        // matches the store's.
        Start.idleUntil(() -> !ShadowLog.getLogsForTag("PurchaseConsumer").isEmpty());
        String log = ShadowLog.getLogsForTag("PurchaseConsumer").get(0).msg;
        assertTrue(log, log.contains("Consumption finished") && log.contains("(response: 0)"));
    }

    private Bundle verify(MockResponse answer) throws Exception {
        MainActivity activity = start(true).get();
        behindTheCheck(activity).onIabPurchaseFinished(new IabResult(0, "Success"),
                new Purchase("inapp", JSON, SIGNATURE));
        // Runs what the consumer posted, so the progress dialog is showing before the request is
        // answered.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        server.enqueue(answer);
        // Blocks until the app's POST has arrived.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/api/sdk/google_pay_oauth.php", request.getPath());
        assertEquals("application/json", request.getHeader("Accept"));
        // The decoded form body: Purchase fields, the exact JSON and signature, and extend taken
        // from key_extend.
        assertEquals("order_id=o1&productId=gas&packageName=com.qm.android.qmonster&data_json=" + JSON
                        + "&purchaseToken=t1&sign=" + SIGNATURE + "&extend=ext",
                URLDecoder.decode(request.getBody().readUtf8(), "UTF-8"));

        // The answer is handled asynchronously, so the main looper is polled for up to five
        // seconds until the activity finishes.
        Start.idleUntil(activity::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Bundle result = result(activity, Activity.RESULT_FIRST_USER);
        assertEquals("gas", result.getString("sku"));
        assertEquals("inapp", result.getString("itemtype"));
        return result;
    }

    @Test
    public void verifiedPurchaseSucceeds() throws Exception {
        Bundle result = verify(new MockResponse().setBody("{\"code\":200}"));
        // A body with code 200 counts as verified, and the raw purchase fields are left out.
        assertTrue(result.getBoolean("uploadsuccess"));
        assertFalse(result.getBoolean("uploaderror"));
        assertNull(result.getString("token"));
    }

    @Test
    public void rejectedOrFailedVerificationReturnsTheRawPurchase() throws Exception {
        // A rejecting body and an HTTP error are both returned with uploaderror and the purchase's
        // raw fields.
        MockResponse[] answers = {new MockResponse().setBody("{\"code\":403}"),
                new MockResponse().setResponseCode(500)};
        for (MockResponse answer : answers) {
            Bundle result = verify(answer);
            assertTrue(result.getBoolean("uploaderror"));
            assertEquals("o1", result.getString("orderId"));
            assertEquals("com.qm.android.qmonster", result.getString("packageName"));
            assertEquals(JSON, result.getString("originalJson"));
            assertEquals("t1", result.getString("token"));
            assertEquals(SIGNATURE, result.getString("signature"));
        }
    }

    @Test
    public void destroyReleasesTheStoreAndIgnoresLaterResults() throws Exception {
        ActivityController<MainActivity> controller = start(true);
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // With the listener cleared by destroy, handleActivityResult ignores the late answer and
        // no result is set, leaving RESULT_CANCELED.
        shadowOf(controller.get()).callOnActivityResult(1, Activity.RESULT_OK, storeAnswer());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }
}
