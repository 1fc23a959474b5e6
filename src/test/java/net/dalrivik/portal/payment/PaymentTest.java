/*
 * Tests the callbacks snwPayment sends to its listener. Each callback is recorded as a string in
 * seen, and every test compares the whole sequence in order. The first test runs with no Play
 * Store, so init fails and later calls report their own not-ready or failed results; calls made
 * before init or after terminate report nothing. The second test calls onPurchasesUpdated directly
 * and checks how each response code is reported.
 */
package net.dalrivik.portal.payment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.dalrivik.portal.payment.snwPayment.Result;

/** snwPayment over the real Billing Library 4.0.0, with no Play Store on the device. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Callback records in the order they arrived; the assertions compare against this whole list.
     */
    private final List<String> seen = new ArrayList<>();

    /**
     * Each record is the callback kind, the Result name and the data. A purchase is shown by its
     * token, or null when there is none.
     */
    private final snwPayment.PaymentListener listener = new snwPayment.PaymentListener() {
        public void onPaymentInit(Result r) { seen.add("init " + r); }
        public void onPaymentQueryAll(Result r, List<snwPayment.PurchaseItem> p) { seen.add("queryAll " + r + " " + p); }
        public void onPaymentPurchase(Result r, Purchase p) { seen.add("purchase " + r + " " + (p == null ? null : p.getPurchaseToken())); }
        public void onPaymentConnectError(Result r) { seen.add("connect " + r); }
    };

    /**
     * A Purchase built from order JSON and a signature, in which only the token changes between
     * calls.
     */
    private static Purchase purchase(String token) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"coin100\",\"purchaseState\":1,"
                + "\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}", "sig");
    }

    @Test
    public void billingUnavailableWithoutPlayStore() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        snwPayment payment = new snwPayment(activity, listener);
        payment.launchPurchase("coin100", false, "acc", null); // before init: no callback at all
        // With no Play Store, init reports Error_InitFailed, and idling lets the posted setup
        // outcome run.
        payment.initBilling();
        ShadowLooper.idleMainLooper();
        // Expected mapping: queryAll gives Error_QueryCacheFailed, each purchase or consume gives
        // Error_NotReady, consumes echo their token, the cache query fails, and reconnect gives
        // Error_ReconnectFailed.
        payment.queryUnconsumedAll();
        payment.launchPurchase("coin100", false, "acc", "prof");
        payment.launchPurchase("month", true, null, null);
        payment.consumePurchase(purchase("tok1"), false, (r, t) -> seen.add("consume " + r + " " + t));
        payment.consumePurchase(purchase("tok2"), true, (r, t) -> seen.add("consume " + r + " " + t));
        payment.queryUnconsumedFromCache(true, (r, p) -> seen.add("cache " + r + " " + p));
        payment.reconnect();
        ShadowLooper.idleMainLooper();
        payment.terminate();
        // After terminate, neither call adds a record, so the expected list ends with the
        // reconnect failure.
        payment.launchPurchase("coin100", false, "acc", null); // terminated: no callback
        payment.queryUnconsumedAll();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("init Error_InitFailed", "queryAll Error_QueryCacheFailed null",
                "purchase Error_NotReady null", "purchase Error_NotReady null",
                "consume Error_NotReady tok1", "consume Error_NotReady tok2",
                "cache Error_QueryCacheFailed null", "connect Error_ReconnectFailed"), seen);
    }

    /** The purchase outcome the library reports through onPurchasesUpdated, code by code. */
    @Test
    public void purchaseUpdatesMapToResults() throws Exception {
        // A null activity is enough here, because only onPurchasesUpdated is called.
        snwPayment payment = new snwPayment(null, listener);
        int[] codes = {BillingResponseCode.OK, BillingResponseCode.OK, BillingResponseCode.USER_CANCELED,
                BillingResponseCode.ITEM_ALREADY_OWNED, BillingResponseCode.ERROR};
        // OK with two purchases gives one Success per token, while OK with a null list gives
        // Error_PaymentClientInvalid. USER_CANCELED gives Error_PaymentCancelled,
        // ITEM_ALREADY_OWNED gives Error_PaymentAlreadyOwned, and ERROR gives
        // Error_PaymentClientInvalid.
        for (int i = 0; i < codes.length; i++) {
            payment.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(codes[i]).build(),
                    i == 0 ? Arrays.asList(purchase("a"), purchase("b")) : null);
        }
        assertEquals(Arrays.asList("purchase Success a", "purchase Success b",
                "purchase Error_PaymentClientInvalid null", "purchase Error_PaymentCancelled null",
                "purchase Error_PaymentAlreadyOwned null", "purchase Error_PaymentClientInvalid null"), seen);
    }
}
