/*
 * Wraps the Play Billing client for one Activity and reports outcomes as Result values through a
 * PaymentListener or through per-call listeners. initBilling must run first: it builds the client
 * with this object as the purchase-update listener and starts the connection. The purchase, query
 * and consume calls log and return without any callback while the client is null, that is, before
 * initBilling or after terminate. A purchase goes from launchPurchase to an SKU detail query to
 * the billing flow, and its outcome arrives in onPurchasesUpdated. consumePurchase consumes
 * one-time items and acknowledges subscriptions, with at most one acknowledgement in flight,
 * tracked by pendingToken.
 */
package net.dalrivik.portal.payment;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.util.Logger;

/*
 * snw 課金wrapper
 */

public class snwPayment implements PurchasesUpdatedListener {

    public enum Result {
        Success,                        // 成功

        Error_InitFailed,               // 初期化失敗
        Error_NotReady,                 // 非接続
        Error_PaymentCancelled,         // 課金申請キャンセル
        Error_PaymentAlreadyOwned,      // 既購入
        Error_PaymentClientInvalid,     // プロダクト情報取得失敗、クライアント不正
        Error_QueryCacheFailed,         // 未消費のキャッシュ問い合わせ失敗
        Error_QueryHistoryFailed,       // TODO: 未使用
        Error_ConsumeNotOwned,          // 該当プロダクトを保持していない
        Error_ConsumeFailed,            // 消費失敗
        Error_ConsumeRequestNumOver,    // 承認待ちの申請があるのに消費しようとしている

        Error_NotPurchased,             // 課金開始されていない製品
        Error_Disconnected,             // 切断
        Error_ReconnectFailed,          // 再接続失敗
    }

    /**
     * Inner (non-static) class, so the query listeners create it with payment.new; the query
     * listeners fill the string with the SKU type (INAPP or SUBS).
     */
    public class PurchaseItem {
        private String productId;
        private Purchase purchase;

        PurchaseItem(String productId, Purchase purchase) {
            this.productId = productId;
            this.purchase = purchase;
        }

        public Purchase getPurchase () {
            return purchase;
        }
        public String getProductId() {
            return productId;
        }
    }

    /**
     * onPaymentPurchase receives a null purchase with every error result; onPaymentConnectError
     * carries Error_Disconnected or Error_ReconnectFailed.
     */
    public interface PaymentListener {
        void onPaymentInit(Result result);
        void onPaymentQueryAll(Result result, List<PurchaseItem> purchases);
        void onPaymentPurchase(Result result, Purchase purchase);
        void onPaymentConnectError(Result result);
    }

    public interface ConsumeListener {
        /**
         * The token is null when the call is rejected with Error_ConsumeRequestNumOver.
         */
        void onPaymentConsume(Result result, String token);
    }

    public interface QueryCacheListener {
        /**
         * The list is null both on failure and when no purchase passes the filter.
         */
        void onPaymentQueryCache(Result result, List<Purchase> purchases);
    }

    private Activity activity;
    private PaymentListener listener;

    /**
     * Null before initBilling and after terminate; the query listeners reach it through
     * getBillingClient.
     */
    private BillingClient billingClient;

    /**
     * Token of the subscription acknowledgement in flight; while it is non-null, further
     * subscription consumes are rejected.
     */
    private String pendingToken = null;

    public snwPayment(Activity a, PaymentListener l) {
        activity = a;
        listener = l;
    }

    // 問い合わせ用リスナークラスから参照する
    PaymentListener getListener() {
        return listener;
    }

    BillingClient getBillingClient() {
        return billingClient;
    }

    public void initBilling() {
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();

        Logger.debug("Init: " + billingClient);

        // Connecting is asynchronous; the init result reaches the listener only via
        // onBillingSetupFinished.
        billingClient.startConnection(
        new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.debug("onBillingSetupFinished code: " + billingResult.getResponseCode() + ", mes: " + billingResult.getDebugMessage());

                Result result = Result.Error_InitFailed;
                // Only OK maps to Success; every other response code yields Error_InitFailed.
                switch(billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        result = Result.Success;
                        break;
                }

                listener.onPaymentInit(result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No automatic retry happens here; reconnect() has to be called to restart the
                // connection.
                Logger.error("onBillingServiceDisconnected");
                listener.onPaymentConnectError(Result.Error_Disconnected);
            }
        });
    }

    public void launchPurchase(String productId, boolean isSubscription, String accountId, String profileId) {

        Logger.debug("Purchase: " + productId + ", " + isSubscription + ", " + accountId + ", " + profileId);

        // Returns without any listener call, so a caller that needs an answer must call
        // initBilling first.
        if (billingClient == null) {
            Logger.error("billingClient == null");
            return;
        }

        if (!billingClient.isReady()) {
            Logger.error("billingClient is not Ready");
            listener.onPaymentPurchase(Result.Error_NotReady, null);
            return;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add(productId);

        // Requests details for this one SKU under the chosen type; the billing flow is launched
        // with SkuDetails rather than with the product id string.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(isSubscription ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP).build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                Logger.debug("onSkuDetailsResponse code: " + billingResult.getResponseCode() + ", mes: " + billingResult.getDebugMessage());

                // A non-OK code, a null list or an empty list all map to
                // Error_PaymentClientInvalid.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    // TODO: 本当は複数ある場合とか考慮したい
                    SkuDetails skuDetails = skuDetailsList.get(0);

                    Logger.debug("skuDetails: " + skuDetails.toString());

                    BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                    // Null ids are left unset rather than being sent as empty values.
                    if (accountId != null) flowParamsBuilder.setObfuscatedAccountId(accountId);
                    if (profileId != null) flowParamsBuilder.setObfuscatedProfileId(profileId);
                    BillingFlowParams flowParams = flowParamsBuilder.build();

                    // The result of the flow arrives later in onPurchasesUpdated; the
                    // BillingResult returned here is not checked.
                    billingClient.launchBillingFlow(activity, flowParams);

                } else {

                    listener.onPaymentPurchase(Result.Error_PaymentClientInvalid, null);
                }
            }
        });
    }

    public void queryUnconsumedAll(){

        Logger.debug("QueryUnconsumedAll");

        if (billingClient == null) {
            Logger.error("billingClient == null");
            return;
        }

        // INAPP is queried first and SubsQueryListener sends the combined result, so
        // onPaymentQueryAll fires once per call unless a step fails.
        final List purchases = new ArrayList();

        PurchasesResponseListener inAppQueryListener = new InAppQueryListener(this, purchases);
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, inAppQueryListener);
    }

    public void queryUnconsumedFromCache(boolean isSubscription, final QueryCacheListener listener){

        Logger.debug("QueryUnconsumedFromCache: " + isSubscription);

        if (billingClient == null) {
            Logger.error("billingClient == null");
            return;
        }

        String skuType = isSubscription ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;

        PurchasesResponseListener queryListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                Logger.debug("onQueryPurchasesResponse code: " + billingResult.getResponseCode() + ", mes: " + billingResult.getDebugMessage());

                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onPaymentQueryCache(Result.Error_QueryCacheFailed, null);
                    return;
                }

                Logger.debug("list.size: " + list.size());

                // An empty result and a result with no matching purchase both give Success with a
                // null list.
                if (list.size() <= 0) {
                    listener.onPaymentQueryCache(Result.Success, null);
                    return;
                }

                List<Purchase> purchases = new ArrayList<>();

                // The same filter applies to INAPP, so a one-time item that is acknowledged but
                // not consumed is left out.
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && !purchase.isAcknowledged()) // 一応未通知判定
                    {
                        purchases.add(purchase);
                    }
                }

                listener.onPaymentQueryCache(Result.Success, purchases.size() == 0 ? null: purchases);
                return;
            }
        };

        billingClient.queryPurchasesAsync(skuType, queryListener);
    }

    public void consumePurchase(Purchase purchase, boolean isSubscription, final ConsumeListener listener) {

        Logger.debug("Consume: " + purchase.toString() + ", " + isSubscription);

        if (billingClient == null) {
            Logger.error("billingClient == null");
            return;
        }

        // Read before the readiness check so that error callbacks can still carry the token.
        final String token = purchase.getPurchaseToken();

        if (!billingClient.isReady()) {
            Logger.error("billingClient is not Ready");
            listener.onPaymentConsume(Result.Error_NotReady, token);
            return;
        }

        // Pending purchases, for example, end here with Error_NotPurchased instead of being
        // consumed.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Logger.error("purchase State is not PURCHASED");
            listener.onPaymentConsume(Result.Error_NotPurchased, token);
            return;
        }

        // One-time items are consumed through consumeAsync; subscriptions are acknowledged through
        // acknowledgePurchase.
        if (!isSubscription) {
            Logger.debug("Consume: INAPP");

            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();

            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

                    Logger.debug("onConsumeResponse(INAPP) code: " + billingResult.getResponseCode() + ", mes: " + billingResult.getDebugMessage());

                    switch (billingResult.getResponseCode()) {
                        case BillingClient.BillingResponseCode.OK:
                            // Reports the token captured from the purchase, not the purchaseToken
                            // argument of this response.
                            listener.onPaymentConsume(Result.Success, token);
                            break;
                        case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                            listener.onPaymentConsume(Result.Error_ConsumeNotOwned, token);
                            break;
                        default:
                            listener.onPaymentConsume(Result.Error_ConsumeFailed, token);
                            break;
                    }
                }
            });

        } else {

            Logger.debug("Consume: SUBS");

            // Example: consuming subscription A sets pendingToken to A; consuming B before A's
            // response gets Error_ConsumeRequestNumOver with a null token, and A still completes.
            if (pendingToken != null) {
                Logger.error("Consume: Error_ConsumeRequestNumOver");
                listener.onPaymentConsume(Result.Error_ConsumeRequestNumOver, null);
                return;
            }

            // Set before the request is sent, so that a call made while it is in flight sees it
            // and is rejected.
            this.pendingToken = token;

            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token).build();

            Logger.debug("Consume: acknowledgePurchase");

            billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                    Logger.debug("onAcknowledgePurchaseResponse: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());

                    // pendingToken is set only on this path and cleared only below, so it matches
                    // the token being acknowledged.
                    String purchaseToken = pendingToken;
                    int resultCode = billingResult.getResponseCode();

                    // A response that arrives after pendingToken has been cleared makes no
                    // listener call.
                    if (purchaseToken == null) {
                        Logger.debug("onAcknowledgePurchaseResponse: purchaseToken == null");
                        return;
                    }

                    // Cleared before the listener call, so the listener may start another
                    // subscription consume from inside its callback.
                    pendingToken = null;

                    switch (resultCode) {
                        case BillingClient.BillingResponseCode.OK:
                            listener.onPaymentConsume(Result.Success, purchaseToken);
                            break;
                        case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                            listener.onPaymentConsume(Result.Error_ConsumeNotOwned, purchaseToken);
                            break;
                        default:
                            listener.onPaymentConsume(Result.Error_ConsumeFailed, purchaseToken);
                            break;
                    }
                }
            });
        }
    }

    public void terminate() {

        Logger.debug("Term: " + billingClient);

        if (this.billingClient != null) {
            // Once the client is nulled, the calls above return early and reconnect does nothing;
            // initBilling must run again to build a new client.
            this.billingClient.endConnection();
            this.billingClient = null;
        }
    }

    public void reconnect() {
        // Does nothing when the client is null or already ready.
        if (this.billingClient != null && !this.billingClient.isReady()) {
            this.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Logger.debug("Reconnect::onBillingSetupFinished code: " + billingResult.getResponseCode() + ", mes: " + billingResult.getDebugMessage());
                    // A successful reconnect is not reported; only failures reach
                    // onPaymentConnectError.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        listener.onPaymentConnectError(Result.Error_ReconnectFailed);
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    Logger.error("Reconnect::onBillingServiceDisconnected");
                    listener.onPaymentConnectError(Result.Error_Disconnected);
                }
            });
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        Logger.debug("onPurchasesUpdated code: " + billingResult.getResponseCode() + ", mes: " + billingResult.getDebugMessage());

        // OK with a null list, and every code not listed here, falls through to
        // Error_PaymentClientInvalid.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (list != null) {
                    for (Purchase purchase : list) {
                        // Each purchase is reported separately as Success; checking the purchase
                        // state is left to the listener.
                        listener.onPaymentPurchase(Result.Success, purchase);
                    }
                    return;
                }
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                listener.onPaymentPurchase(Result.Error_PaymentCancelled, null);
                return;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                listener.onPaymentPurchase(Result.Error_PaymentAlreadyOwned, null);
                return;
        }

        listener.onPaymentPurchase(Result.Error_PaymentClientInvalid, null);
    }

}
