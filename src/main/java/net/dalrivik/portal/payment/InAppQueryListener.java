/*
 * Performs the first step of the two-stage query started by snwPayment.queryUnconsumedAll. It
 * collects purchased one-time (INAPP) items into the shared list, then chains to SubsQueryListener
 * for subscriptions. SubsQueryListener reads this object's payment and purchases fields and
 * reports the combined result. A non-OK response here ends the chain with Error_QueryCacheFailed
 * and a null list.
 */
package net.dalrivik.portal.payment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

import net.dalrivik.portal.util.Logger;

class InAppQueryListener implements PurchasesResponseListener {
    final snwPayment payment;
    /**
     * This raw list is shared with SubsQueryListener, which appends subscription items and passes
     * the same list to onPaymentQueryAll.
     */
    final List purchases;

    InAppQueryListener(snwPayment payment, List purchases) {
        this.payment = payment;
        this.purchases = purchases;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

        Logger.debug("onQueryPurchasesResponse(INAPP) code: " + billingResult.getResponseCode() + ", mes: " + billingResult.getDebugMessage());

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            payment.getListener().onPaymentQueryAll(snwPayment.Result.Error_QueryCacheFailed, null);
            return;
        }

        Logger.debug("onQueryPurchasesResponse(INAPP): list: " + list.size());

        for (Purchase purchase : list) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Only the PURCHASED state is kept, and acknowledged items are kept too. The SKU
                // type constant is passed as the item's productId.
                purchases.add(payment.new PurchaseItem(BillingClient.SkuType.INAPP, purchase));
            }
        }

        PurchasesResponseListener subsQueryListener = new SubsQueryListener(this);

        // No listener call is made on success here; SubsQueryListener delivers the single
        // onPaymentQueryAll.
        payment.getBillingClient().queryPurchasesAsync(BillingClient.SkuType.SUBS, subsQueryListener);
    }
}
