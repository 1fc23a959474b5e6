/*
 * Performs the second step of the purchase query. It appends purchased, not yet acknowledged
 * subscriptions to the list that InAppQueryListener filled, then reports the whole list once
 * through onPaymentQueryAll with Success. A non-OK response reports Error_QueryCacheFailed with a
 * null list, and any in-app items already collected are not delivered.
 */
package net.dalrivik.portal.payment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

import net.dalrivik.portal.util.Logger;

class SubsQueryListener implements PurchasesResponseListener {
    final InAppQueryListener inAppListener;

    SubsQueryListener(InAppQueryListener inAppListener) {
        this.inAppListener = inAppListener;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

        Logger.debug("onQueryPurchasesResponse(SUBS) code: " + billingResult.getResponseCode() + ", mes: " + billingResult.getDebugMessage());

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            inAppListener.payment.getListener().onPaymentQueryAll(snwPayment.Result.Error_QueryCacheFailed, null);
            return;
        }

        Logger.debug("onQueryPurchasesResponse(SUBS): list: " + list.size());

        for (Purchase purchase : list) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && !purchase.isAcknowledged()) // 一応未通知判定
            {
                // As in the in-app step, the SKU type is stored as the item's productId.
                inAppListener.purchases.add(inAppListener.payment.new PurchaseItem(BillingClient.SkuType.SUBS, purchase));
            }
        }

        // On success the list is the one created in queryUnconsumedAll, so it may be empty but is
        // never null.
        inAppListener.payment.getListener().onPaymentQueryAll(snwPayment.Result.Success, inAppListener.purchases);
    }
}
