/*
 * Wraps the Play Billing Library client behind the shared Billing base class and turns its
 * asynchronous callbacks into the base class's notify calls. Every service call is wrapped in a
 * Callable and placed on an ordered queue. processExecutionQueue runs that queue only while the
 * client is connected, restarts the connection when it has dropped, and is resumed from every
 * callback. Once setup succeeds, product details and purchase history are fetched ahead of
 * anything already queued. Each purchase found is checked for a valid signature, deduplicated by
 * token and handled by SKU type, and a debug mode adds confirmation dialogs and lets owned
 * non-consumables be consumed again.
 */
package com.bravador.billing.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bravador.billing.Billing;
import com.bravador.billing.BillingObserver;
import com.bravador.billing.Security;
import com.bravador.billing.SkuInfo;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static com.bravador.billing.google.GoogleBilling.ConnectionState.CONNECTED;
import static com.bravador.billing.google.GoogleBilling.ConnectionState.CONNECTION_PENDING;
import static com.bravador.billing.google.GoogleBilling.ConnectionState.DISCONNECTED;
import static com.bravador.billing.google.GoogleBilling.ConnectionState.PERMANENT_FAILURE;

/**
 * One instance serves as every listener the client needs, so each async call passes
 * GoogleBilling.this. All state is plain fields with no locking, which relies on the callbacks and
 * public methods all running on the UI thread.
 */
@UiThread
public class GoogleBilling
    extends Billing
    implements PurchasesUpdatedListener,
               BillingClientStateListener,
               SkuDetailsResponseListener,
               PurchaseHistoryResponseListener,
               ConsumeResponseListener
{

    private static final String TAG = GoogleBilling.class.getSimpleName();

    /**
     * Source-only int constants for connectionState. The numeric values carry no order; code
     * compares them only for equality.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CONNECTED, DISCONNECTED, CONNECTION_PENDING, PERMANENT_FAILURE})
    public @interface ConnectionState {
        final  int CONNECTED = 3;
        final  int DISCONNECTED = 0;
        final  int CONNECTION_PENDING = 1;
        final  int PERMANENT_FAILURE = 2;
    }

    private final String publicKey;
    private final Activity mainActivity;
    /**
     * Pending service calls in run order. A Callable that returns true is finished and removed;
     * one that returns false stays at the head to be retried after reconnecting.
     */
    private final ArrayList<Callable<Boolean>> executionQueue = new ArrayList<>(16);

    private BillingClient mBillingClient;
    /**
     * Moves from CONNECTION_PENDING to CONNECTED or PERMANENT_FAILURE on setup, and drops to
     * DISCONNECTED on any SERVICE_DISCONNECTED response. PERMANENT_FAILURE is never left once set.
     */
    private @ConnectionState int connectionState;

    /**
     * Stays null until the first successful details response, so requestProductsInfo runs after
     * setup only when it is null.
     */
    private HashMap<String, SkuDetails> skuDetailsMap = null;
    /**
     * Null means purchase history has not been loaded yet. handlePurchase and recordPurchase
     * require it to be non-null, and both callers create it before handing purchases over.
     */
    private List<Purchase> mPurchases;
    /**
     * Purchases awaiting a consume response, keyed by purchase token so onConsumeResponse can find
     * the purchase and whether it came from history.
     */
    private HashMap<String, PendingConsumeRequest> pendingConsumePurchases = new HashMap<>(16);

    /**
     * Set while processExecutionQueue is draining, so calls from inside a running Callable only
     * append to the queue instead of starting a nested loop.
     */
    private boolean processingQueue;

    /**
     * Starts connecting at once. Anything queued before setup finishes waits, because the queue
     * will not run in CONNECTION_PENDING.
     */
    public GoogleBilling(@NonNull Activity mainActivity,
                         @NonNull String publicKey,
                         @NonNull Map<String, SkuInfo> skuInfoList)
    {
        super(mainActivity, skuInfoList);
        this.mainActivity = mainActivity;
        this.publicKey = publicKey;
        mBillingClient = BillingClient.newBuilder(context)
                                      .setListener(this).build();
        mBillingClient.startConnection(this);
        // The state is set after startConnection is called. Until onBillingSetupFinished arrives,
        // processExecutionQueue stops at the CONNECTION_PENDING check.
        connectionState = CONNECTION_PENDING;
    }

    @Override
    public boolean isBillingSupported() {
        // Only a permanent setup failure counts as unsupported. Pending and disconnected states
        // still report true, because queued requests trigger a reconnect.
        return connectionState != PERMANENT_FAILURE;
    }

    @Override
    public void purchaseItem(@NonNull String sku) {
        debugLog(String.format(Locale.ROOT,
                "purchaseItem: sku: '%s'. Current connection state: %d.", sku, connectionState));
        // SKUs missing from the configured map are rejected before any service call.
        final SkuInfo skuInfo = skuInfoList.get(sku);
        if (skuInfo == null) {
            Log.e(TAG, String.format("purchaseItem: Unknown sku: '%s'!", sku));
            notifyPurchaseFailed(ITEM_UNAVAILABLE_ERROR);
            return;
        }

        if (connectionState == PERMANENT_FAILURE || mBillingClient == null) {
            Log.w(TAG, "purchaseItem: No billing client or it's in PERMANENT_FAILURE state!");
            notifyPurchaseFailed(Billing.BILLING_UNAVAILABLE);
            return;
        }

        // Subscriptions map to SUBS, and both consumable and non-consumable products map to INAPP.
        final BillingFlowParams flowParams =
                BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType((skuInfo.skuType == Billing.SUBSCRIPTION_PRODUCT)
                                ? BillingClient.SkuType.SUBS
                                : BillingClient.SkuType.INAPP)
                        .build();

        // Appended at the tail, so detail and history queries put in front with asFirst run before
        // it.
        queueServiceRequest(new Callable<Boolean>() {
            @Override
            @UiThread
            public Boolean call() {
                debugLog(String.format(Locale.ROOT,
                        "executePurchase: sku: '%s', sku type: %s.",
                        flowParams.getSku(), flowParams.getSkuType()));
                // Only launches the purchase UI. The result of the purchase itself arrives later
                // in onPurchasesUpdated.
                int responseCode = mBillingClient.launchBillingFlow(mainActivity, flowParams);
                debugLog(String.format(Locale.ROOT, "executePurchase: response code: %d.", responseCode));
                // Starts as OTHER_ERROR so any unlisted response code falls through the switch and
                // is reported with it.
                int outcome = OTHER_ERROR;
                switch (responseCode) {
                    case BillingClient.BillingResponse.OK:
                        return true;
                    case BillingClient.BillingResponse.USER_CANCELED:
                        notifyPurchaseCanceled();
                        return true;
                    case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                    case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                        outcome = INFRASTRUCTURE_ERROR;
                        break;
                    case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                        // In debug mode an already-owned non-consumable can be consumed so it can
                        // be bought again. The matching purchase is taken from the loaded
                        // purchases, or history is fetched first when none are loaded.
                        if (skuInfo.skuType == NONCONSUMABLE_PRODUCT && debugEnabled) {
                            if (mPurchases != null) {
                                for (Purchase purchase: mPurchases) {
                                    if (purchase.getSku().equals(sku)) {
                                        debugTryConsumeNonconsumable(purchase);
                                        break;
                                    }
                                }
                            } else {
                                // debugNoRestoreSku must be set after this call, because
                                // queryPurchaseHistory resets it to null. The flag then keeps this
                                // SKU from being restored when the history arrives.
                                queryPurchaseHistory();
                                debugNoRestoreSku = sku;
                            }
                        }
                        outcome = ALREADY_OWNED_ERROR;
                        break;
                    case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                        outcome = ITEM_UNAVAILABLE_ERROR;
                        break;
                    // Returning false keeps this purchase at the head of the queue. It runs again
                    // once onBillingSetupFinished drains the queue after the reconnect.
                    case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                        connectionState = DISCONNECTED;
                        mBillingClient.startConnection(GoogleBilling.this);
                        return false;
                    default:
                        break;
                }
                // Reached for every failure case that breaks out of the switch. Returning true
                // still removes the request from the queue.
                notifyPurchaseFailed(outcome);
                return true;
            }
        }, false);
    }

    /**
     * Only drains the queue. Purchase history is queried automatically after setup, and its
     * results are reported as restored purchases.
     */
    @Override
    public void restorePurchases() {
        // process requests queue, it will restore purchases
        processExecutionQueue();
    }

    /**
     * Clearing mBillingClient is what makes every listener callback that arrives later return
     * early without effect.
     */
    @Override
    public void destroy() {
        if (mBillingClient != null) {
            debugLog("destroy: Disconnecting and resetting Billing Client.");

            // endConnection is called only when the client reports ready. A client still
            // connecting is simply dropped.
            if (mBillingClient.isReady())
                mBillingClient.endConnection();

            mBillingClient = null;
        }
        super.destroy();
    }

    /**
     * Reached after the first connection and after every reconnect. The details and history
     * queries are put in front only while their results are still missing, so a reconnect does not
     * repeat them.
     */
    @Override
    public void onBillingSetupFinished(int responseCode) {
        debugLog(String.format(Locale.ROOT,
                "onBillingSetupFinished: Response code: %d.", responseCode));

        if (mBillingClient == null) {
            Log.w(TAG, "onBillingSetupFinished: Billing client destroyed. Ignoring callback!");
            return;
        }

        // Both queries use asFirst, so they run before requests queued earlier, such as a purchase
        // made while the connection was pending.
        if (responseCode == BillingClient.BillingResponse.OK) {
            connectionState = CONNECTED;

            if (skuDetailsMap == null) {
                requestProductsInfo();
            }

            if (mPurchases == null) {
                queryPurchaseHistory();
            }

        } else if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE
                || responseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE
                || responseCode == BillingClient.BillingResponse.DEVELOPER_ERROR
                || responseCode == BillingClient.BillingResponse.ERROR)
            connectionState = PERMANENT_FAILURE;

        // process whatever request has been queued
        processExecutionQueue();
    }

    /**
     * A service drop with an empty queue only marks the state. A later queued request reconnects
     * through processExecutionQueue.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.i(TAG, "onBillingServiceDisconnected");

        if (mBillingClient == null) {
            Log.w(TAG, "onBillingServiceDisconnected: Billing client destroyed. Ignoring callback!");
            return;
        }

        // A permanent failure is never downgraded to DISCONNECTED, so no reconnect is attempted.
        if (connectionState == PERMANENT_FAILURE) {
            // no chance
            return;
        }

        connectionState = DISCONNECTED;
        if (!executionQueue.isEmpty()) {
            // Try to restart the connection
            Log.i(TAG, "onBillingServiceDisconnected: Trying to reconnect to Billing service to make queued request(s)!");
            mBillingClient.startConnection(GoogleBilling.this);
        }
    }

    /**
     * Receives the result of launchBillingFlow purchases. Successful purchases go through
     * handlePurchase with fromHistory false, so a bad signature or a new subscription is reported
     * as a failed purchase.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        debugLog(String.format(Locale.ROOT,
                "onPurchasesUpdated: responseCode: %d. Purchases: %s",
                responseCode, purchases != null ? purchases.toString() : "<none>"));

        if (mBillingClient == null) {
            Log.w(TAG, "onPurchasesUpdated: Billing client destroyed. Ignoring callback!");
            return;
        }

        // mPurchases may still be null if the purchase finished before the history query returned.
        // handlePurchase needs the list, so it is created here.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            if (mPurchases == null) {
                mPurchases = new ArrayList<>(skuInfoList.size());
            }
            for (Purchase purchase : purchases) {
                handlePurchase(purchase, false);
            }
        } else if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
            // Reconnects at once. The queue is resumed by onBillingSetupFinished.
            connectionState = DISCONNECTED;
            mBillingClient.startConnection(GoogleBilling.this);
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            notifyPurchaseCanceled();
        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            // With debug enabled, each already-owned non-consumable in the list is offered for
            // consumption so it can be bought again.
            if (debugEnabled && purchases != null) {
                for (Purchase purchase: purchases) {
                    debugTryConsumeNonconsumable(purchase);
                }
            }
            notifyPurchaseFailed(ALREADY_OWNED_ERROR);
        } else if (responseCode == BillingClient.BillingResponse.ITEM_UNAVAILABLE) {
            notifyPurchaseFailed(ITEM_UNAVAILABLE_ERROR);
        } else {
            Log.w(TAG, String.format("onPurchasesUpdated: Unexpected response code: %d!", responseCode));
            notifyPurchaseFailed(GENERIC_ERROR);
        }

        // process requests queue (if any pending ones)
        processExecutionQueue();
    }

    /**
     * Duplicate SKUs from several responses are kept only once, so the first details object for a
     * SKU wins. The listener is told about every SKU collected so far each time, not just the new
     * ones.
     */
    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        debugLog(String.format(Locale.ROOT, "onSkuDetailsResponse: responseCode: %d.", responseCode));

        if (mBillingClient == null) {
            Log.w(TAG, "onSkuDetailsResponse: Billing client destroyed. Ignoring callback!");
            return;
        }

        // A null list with OK is treated like an unexpected code, so skuDetailsMap stays null and
        // the details are requested again after the next setup.
        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
            if (skuDetailsMap == null) {
                skuDetailsMap = new HashMap<>(skuInfoList.size());
            }
            for (SkuDetails skuDetails : skuDetailsList) {
                // skip duplicated entries
                if (!skuDetailsMap.containsKey(skuDetails.getSku())) {
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }
            }
            // finally notify skus details are available
            notifyAboutSkuDetails(skuDetailsMap.values());

        } else if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
            connectionState = DISCONNECTED;
            mBillingClient.startConnection(GoogleBilling.this);
        } else {
            Log.w(TAG, String.format("onSkuDetailsResponse: Unexpected response code: %d!", responseCode));
        }

        // process requests queue (if any pending ones)
        processExecutionQueue();
    }

    /**
     * Each history response is for a single SKU type. INAPP and SUBS both land here, and their
     * purchases are merged into mPurchases.
     */
    @Override
    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchaseList) {
        debugLog(String.format(Locale.ROOT,  "onPurchaseHistoryResponse: responseCode: %d.", responseCode));

        if (mBillingClient == null) {
            Log.w(TAG, "onPurchaseHistoryResponse: Billing client destroyed. Ignoring callback!");
            return;
        }

        if (responseCode == BillingClient.BillingResponse.OK) {
            if (mPurchases == null) {
                // Sized to the larger of the configured SKU count and this response's size. For
                // example, 3 configured SKUs and 5 history entries give room for 5.
                mPurchases = new ArrayList<>(Math.max(skuInfoList.size(),
                        purchaseList != null ? purchaseList.size() : 0));
            }
            if (purchaseList != null) {
                for (Purchase purchase : purchaseList) {
                    // Skips the SKU chosen for debug consumption in purchaseItem, so it is not
                    // reported as restored while it is waiting to be consumed.
                    if (debugNoRestoreSku != null && debugNoRestoreSku.equals(purchase.getSku())) {
                        Log.d(TAG, String.format("onPurchaseHistoryResponse: purchase for sku: %s "
                                + "will not be restored, because it's pending to be consumed for testing!", purchase.getSku()));
                        continue;
                    }
                    // Marked as coming from history, so a bad signature and a subscription are
                    // skipped without a failure notice.
                    handlePurchase(purchase, true);
                }
            }
        } else if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
            connectionState = DISCONNECTED;
            mBillingClient.startConnection(GoogleBilling.this);
        } else {
            Log.w(TAG, String.format("onPurchaseHistoryResponse: Unexpected response code: %d!", responseCode));
        }

        // process requests queue (if any pending ones)
        processExecutionQueue();
    }

    /**
     * Finishes a consume started by queueConsumeRequest. The token must still be in
     * pendingConsumePurchases, and each result except a disconnect removes it from there.
     */
    @Override
    public void onConsumeResponse(int responseCode, String purchaseToken) {
        debugLog(String.format(Locale.ROOT,
                "onConsumeResponse: responseCode: %d, Purchase token: %s.", responseCode, purchaseToken));

        if (mBillingClient == null) {
            Log.w(TAG, "onConsumeResponse: Billing client destroyed. Ignoring callback!");
            return;
        }

        final PendingConsumeRequest pendingConsumeRequest = pendingConsumePurchases.get(purchaseToken);
        if (pendingConsumeRequest == null) {
            Log.w(TAG, String.format("onConsumeResponse: Pending consume purchase request with a "
                    + "token '%s' not found, cannot consume it!", purchaseToken));
            notifyPurchaseFailed(GENERIC_ERROR);
            return;
        }

        // The SKU is looked up again because the configured map decides which success branch
        // applies.
        final String sku = pendingConsumeRequest.purchase.getSku();
        final SkuInfo skuInfo = skuInfoList.get(sku);
        if (skuInfo == null) {
            Log.e(TAG, String.format("onConsumeResponse: Unknown sku: '%s'!", sku));
            notifyPurchaseFailed(ITEM_UNAVAILABLE_ERROR);
            return;
        }

        if (responseCode == BillingClient.BillingResponse.OK) {
            // Consumables always count as new purchases, even those found in history. A
            // non-consumable consumed from a live debug request also counts as new, which sends
            // the analytics event.
            if (skuInfo.skuType == Billing.CONSUMABLE_PRODUCT
                    || (skuInfo.skuType == Billing.NONCONSUMABLE_PRODUCT && !pendingConsumeRequest.isFromHistory)) {
                pendingConsumePurchases.remove(purchaseToken);
                recordPurchase(pendingConsumeRequest.purchase);
                sendAnalyticsPurchaseEvent(pendingConsumeRequest.purchase);
                notifyProductPurchased(sku, pendingConsumeRequest.purchase.getOrderId(),
                        pendingConsumeRequest.purchase.getPurchaseToken(),
                        pendingConsumeRequest.purchase.getOriginalJson(), pendingConsumeRequest.purchase.getSignature());
            } else if (skuInfo.skuType == Billing.NONCONSUMABLE_PRODUCT) {
                // A non-consumable from history only reaches here through the debug consume path,
                // and it is reported as restored rather than purchased.
                pendingConsumePurchases.remove(purchaseToken);
                recordPurchase(pendingConsumeRequest.purchase);
                notifyPurchaseRestored(
                        sku, pendingConsumeRequest.purchase.getOrderId(), pendingConsumeRequest.purchase.getPurchaseToken());
            } else if (skuInfo.skuType == Billing.SUBSCRIPTION_PRODUCT) {
                // Subscriptions are not consumed as purchases, so a successful consume of one is
                // still reported as a failure.
                pendingConsumePurchases.remove(purchaseToken);
                notifyPurchaseFailed(Billing.GENERIC_ERROR);
            }
        } else if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED) {
            // The token stays in pendingConsumePurchases, and the consume is queued again to run
            // after the reconnect finishes.
            connectionState = DISCONNECTED;
            mBillingClient.startConnection(GoogleBilling.this);
            queueConsumeRequest(purchaseToken);
        } else if (responseCode == BillingClient.BillingResponse.ITEM_NOT_OWNED) {
            Log.i(TAG, String.format("onConsumeResponse: Item with a token '%s' is not "
                    + "owned, cannot consume it!", purchaseToken));
            // For these error outcomes, requests from history fail silently. Only a live purchase
            // gets a failure notice.
            pendingConsumePurchases.remove(purchaseToken);
            if (!pendingConsumeRequest.isFromHistory)
                notifyPurchaseFailed(BillingObserver.PurchaseFailureCode.ITEM_NOT_OWNED);
        } else if (responseCode == BillingClient.BillingResponse.ITEM_UNAVAILABLE) {
            Log.i(TAG, String.format("onConsumeResponse: Item with a token '%s' is "
                    + "unavailable, cannot consume it!", purchaseToken));
            pendingConsumePurchases.remove(purchaseToken);
            if (!pendingConsumeRequest.isFromHistory)
                notifyPurchaseFailed(ITEM_UNAVAILABLE_ERROR);
        } else {
            Log.w(TAG, String.format("onConsumeResponse: Unexpected response code: %d!", responseCode));
            pendingConsumePurchases.remove(purchaseToken);
            if (!pendingConsumeRequest.isFromHistory)
                notifyPurchaseFailed(GENERIC_ERROR);
        }

        // process requests queue (if any pending ones)
        processExecutionQueue();
    }

    /**
     * Uses the accumulated map values, so every known SKU is reported again each time new details
     * arrive.
     */
    private void notifyAboutSkuDetails(Collection<SkuDetails> skus) {
        for (SkuDetails sku : skus) {
            // Price micros divided by 10000 gives hundredths of the currency unit. For example,
            // 1990000 micros becomes 199. Integer division drops any smaller fraction.
            notifyProductInfoReceived(sku.getSku(), sku.getPrice(), sku.getPriceAmountMicros() / 10000,
                                      sku.getPriceCurrencyCode(), sku.getTitle(), sku.getDescription());
        }
    }

    /**
     * asFirst puts the request at the head of the queue. Two asFirst calls in a row therefore run
     * in reverse order, the later one first.
     */
    private void queueServiceRequest(@NonNull Callable<Boolean> request, boolean asFirst) {
        if (asFirst)
            executionQueue.add(0, request);
        else
            executionQueue.add(request);
        processExecutionQueue();
    }

    /**
     * Runs queued requests in order until one returns false or the connection is not usable. It is
     * called after every callback and every enqueue, so the queue always resumes once a response
     * or reconnect arrives.
     */
    private void processExecutionQueue() {
        // Re-entry from a Callable that queues more work returns here. The running loop picks the
        // new entries up because it loops until the queue is empty.
        if (processingQueue || executionQueue.isEmpty())
            return;

        // block reentrant calls
        processingQueue = true;

        while (!executionQueue.isEmpty()) {
            if (mBillingClient == null) {
                Log.e(TAG, "processExecutionQueue: Client unexpectedly disconnected!");
                break;
            }

            if (connectionState == PERMANENT_FAILURE) {
                Log.w(TAG, "processExecutionQueue: Cannot process requests queue, permanent failure!");
                break;
            }

            // Makes no reconnect attempt here. onBillingSetupFinished will call back into this
            // method.
            if (connectionState == CONNECTION_PENDING) {
                // Wait for the onBillingSetupFinished() callback
                break;
            }

            // Also catches a client that has silently lost readiness while the state still says
            // CONNECTED. One startConnection is made, and the loop waits for its callback.
            if (connectionState == DISCONNECTED || !mBillingClient.isReady()) {
                // Try to restart the connection
                Log.i(TAG, "processExecutionQueue: Trying to reconnect to Billing service...");
                connectionState = DISCONNECTED;
                mBillingClient.startConnection(GoogleBilling.this);
                break;
            }

            // The head is read, not removed, so a request that returns false stays in place for
            // the retry. A finished request is removed by itself, since it may have put another
            // one at the head.
            Callable<Boolean> call = executionQueue.get(0);
            try {
                if (call.call()) {
                    executionQueue.remove(call);
                    continue;
                }

            } catch (Exception ex) {
                // A throwing request is dropped so it cannot block the queue. processingQueue is
                // cleared before the listener is notified, and anything left in the queue waits
                // for the next callback or enqueue.
                executionQueue.remove(call);
                Log.e(TAG, String.format("processExecutionQueue: Got exception while "
                        + "processing billing request. Request is removed! Exception message: %s", ex.getMessage()));
                ex.printStackTrace();
                processingQueue = false;
                notifyExecutionException(ex);
                return;
            }
            // since it was not removed from queue, stop and wait for response!
            break;
        }

        processingQueue = false;
    }

    /**
     * Splits the configured SKUs into INAPP and SUBS lists, since one details query takes only one
     * type. Each list is created only when it is needed, so a type with no SKUs sends no query.
     */
    private void requestProductsInfo() {
        if (connectionState == PERMANENT_FAILURE || mBillingClient == null) {
            Log.w(TAG, "requestProductsInfo: No billing client or it's in PERMANENT_FAILURE state!");
            return;
        }

        Set<Map.Entry<String,SkuInfo>> entries = skuInfoList.entrySet();
        List<String> inappSkuList = null, subSkuList = null;

        for (Map.Entry<String,SkuInfo> entry : entries) {
            final SkuInfo skuInfo = entry.getValue();
            if (skuInfo.skuType == CONSUMABLE_PRODUCT || skuInfo.skuType == NONCONSUMABLE_PRODUCT) {
                if (inappSkuList == null)
                    inappSkuList = new ArrayList<>(entries.size());
                inappSkuList.add(entry.getKey());
            } else if (skuInfo.skuType == SUBSCRIPTION_PRODUCT) {
                if (subSkuList == null)
                    subSkuList = new ArrayList<>(entries.size());
                subSkuList.add(entry.getKey());
            }
        }

        if (inappSkuList != null) {
            final List<String> skuList = inappSkuList;
            // Queued as first so product details arrive before pending purchases run. If both
            // lists exist, the SUBS query is inserted after this one and so runs first.
            queueServiceRequest(new Callable<Boolean>() {
                @Override
                @UiThread
                public Boolean call() {
                    SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                    builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(builder.build(), GoogleBilling.this);
                    return true;
                }
            }, true);
        }
        if (subSkuList != null) {
            final List<String> skuList = subSkuList;
            queueServiceRequest(new Callable<Boolean>() {
                @Override
                @UiThread
                public Boolean call() {
                    SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                    builder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    mBillingClient.querySkuDetailsAsync(builder.build(), GoogleBilling.this);
                    return true;
                }
            }, true);
        }
    }

    /**
     * Queues one history query per SKU type present in the configuration. Each query answers in
     * onPurchaseHistoryResponse.
     */
    private void queryPurchaseHistory() {
        if (connectionState == PERMANENT_FAILURE || mBillingClient == null) {
            Log.w(TAG, "queryPurchaseHistory: No billing client or it's in PERMANENT_FAILURE state!");
            return;
        }

        // Clearing this here means a caller that sets debugNoRestoreSku must do so after calling
        // this method.
        debugNoRestoreSku = null; // reset debug purchase debugNoRestoreSku

        boolean hasInApp =  false, hasSubs = false;
        for (SkuInfo skuInfo : skuInfoList.values()) {
            if (skuInfo.skuType == CONSUMABLE_PRODUCT || skuInfo.skuType == NONCONSUMABLE_PRODUCT) {
                hasInApp = true;
            } else if (skuInfo.skuType == SUBSCRIPTION_PRODUCT) {
                hasSubs = true;
            }
            // Stops scanning early once both types have been seen, since nothing more can change.
            if (hasInApp && hasSubs)
                break;
        }

        // As in requestProductsInfo, queued at the head. The SUBS query, when present, is inserted
        // later and runs before the INAPP one.
        if (hasInApp) {
            queueServiceRequest(new Callable<Boolean>() {
                @Override
                @UiThread
                public Boolean call() {
                    mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, GoogleBilling.this);
                    return true;
                }
            }, true);
        }
        if (hasSubs) {
            queueServiceRequest(new Callable<Boolean>() {
                @Override
                @UiThread
                public Boolean call() {
                    mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, GoogleBilling.this);
                    return true;
                }
            }, true);
        }
    }

    /**
     * Precondition: mPurchases is non-null. Checks run in order: duplicate token, signature, then
     * known SKU. Only after all three pass is the purchase handled by its type.
     */
    private void handlePurchase(@NonNull final Purchase purchase, boolean fromHistory) {
        // A token already recorded is ignored. This stops a history response and a live update
        // from reporting the same purchase twice.
        if (!mPurchases.isEmpty()) {
            // validate uniqueness
            for (Purchase p: mPurchases) {
                if (p.getPurchaseToken().equals(purchase.getPurchaseToken())) {
                    Log.w(TAG, String.format("handlePurchase: Already have registered a purchase: '%s'. Skipping...", purchase));
                    return;
                }
            }
        }

        // The signature is checked against publicKey over the raw original JSON. A failed check is
        // reported only for live purchases, since history entries fail silently.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.w(TAG, String.format("handlePurchase: Got a purchase: '%s' with an invalid signature. Skipping...", purchase));
            if (!fromHistory) {
                notifyPurchaseFailed(Billing.GENERIC_ERROR);
            }
            return;
        }

        final String sku = purchase.getSku();
        final String orderId = purchase.getOrderId();

        SkuInfo skuInfo = skuInfoList.get(sku);
        if (skuInfo == null) {
            Log.w(TAG, String.format("handlePurchase: Got a purchase: '%s' but it's SKU is not registered. Skipping...", purchase));
            return;
        }

        if (skuInfo.skuType == CONSUMABLE_PRODUCT) {
            final String purchaseToken = purchase.getPurchaseToken();
            // Stops the same consumable from being consumed twice while its first consume is still
            // pending.
            if (pendingConsumePurchases.containsKey(purchaseToken)) {
                Log.w(TAG, String.format("handlePurchase: Pending purchase request with a "
                        + "purchase token '%s' already registered. Skipping...", purchaseToken));
                return;
            }

            // Consumables found in history are consumed without a dialog, and then reported as
            // purchased in onConsumeResponse.
            if (fromHistory) {
                pendingConsumePurchases.put(purchaseToken, new PendingConsumeRequest(purchase, true));
                queueConsumeRequest(purchaseToken);

            } else {
                // Outside debug mode debugConfirm runs the YES action at once, so the consume is
                // always queued.
                debugConfirm("handlePurchase",
                        String.format("Queue consume request for purchase of consumable SKU '%s' (YES) or drop it with generic failure code (NO)?",
                                purchase.getSku()),
                        new Runnable() {
                            @Override
                            public void run() {
                                pendingConsumePurchases.put(purchaseToken, new PendingConsumeRequest(purchase, false));
                                queueConsumeRequest(purchaseToken);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // Recording the purchase even when it is declined keeps later
                                // duplicates of this token from being handled again.
                                recordPurchase(purchase);
                                notifyPurchaseFailed(Billing.GENERIC_ERROR);
                            }
                        });
            }

        } else if (skuInfo.skuType == NONCONSUMABLE_PRODUCT) {
            // Owned non-consumables from history are reported as restored without any consume
            // step.
            if (fromHistory) {
                recordPurchase(purchase);
                notifyPurchaseRestored(sku, orderId, purchase.getPurchaseToken());
            } else {
                // Non-consumables are not consumed. The purchase is recorded and reported straight
                // away, and analytics is sent only on the YES path.
                debugConfirm("handlePurchase",
                        String.format("Record and send purchase of Non-consumable SKU '%s' to app?", purchase.getSku()),
                        new Runnable() {
                            @Override
                            public void run() {
                                recordPurchase(purchase);
                                sendAnalyticsPurchaseEvent(purchase);
                                notifyProductPurchased(sku, orderId, purchase.getPurchaseToken(), purchase.getOriginalJson(), purchase.getSignature());
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                recordPurchase(purchase);
                                notifyPurchaseFailed(Billing.GENERIC_ERROR);
                            }
                        });
            }

        } else if (skuInfo.skuType == SUBSCRIPTION_PRODUCT) {
            // new subscription purchases are reported as failed, restored ones are ignored
            if (!fromHistory) {
                notifyPurchaseFailed(Billing.GENERIC_ERROR);
            }
        }
    }

    /**
     * Keeps at most one purchase per SKU. An older purchase of the same SKU is replaced by the new
     * one, so a consumable bought twice leaves only the latest in mPurchases.
     */
    private void recordPurchase(@NonNull Purchase newPurchase) {
        // remove previous purchase if any
        final Iterator<Purchase> i = mPurchases.iterator();
        while (i.hasNext()) {
            final Purchase p = i.next();
            if (p.getSku().equals(newPurchase.getSku()))
                i.remove();
        }
        // store new purchase
        mPurchases.add(newPurchase);
    }

    /**
     * Appended at the tail, so the consume runs after requests already waiting. Its result arrives
     * in onConsumeResponse.
     */
    private void queueConsumeRequest(final @NonNull String purchaseToken) {
        queueServiceRequest(new Callable<Boolean>() {
            @Override
            @UiThread
            public Boolean call() {
                mBillingClient.consumeAsync(purchaseToken, GoogleBilling.this);
                return true;
            }
        }, false);
    }

    /**
     * An IOException from the check counts as an invalid signature, so the purchase is skipped.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(publicKey, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Needs the product price, so the event is skipped if no details have arrived or if this SKU
     * has none.
     */
    private void sendAnalyticsPurchaseEvent(@NonNull Purchase purchase) {
        if (skuDetailsMap == null) {
            Log.w(TAG, "sendAnalyticsPurchaseEvent: Cannot notify analytics because SKU information"
                    + " (prices etc) is not available yet. This is unexpected actually!");
            return;
        }

        final SkuDetails skuDetails = skuDetailsMap.get(purchase.getSku());
        if (skuDetails == null) {
            Log.w(TAG, String.format("sendAnalyticsPurchaseEvent: Cannot find SKU information for sku: %s", purchase.getSku()));
            return;
        }

        // Uses the same micros-to-hundredths conversion as notifyAboutSkuDetails, cast to int.
        notifyPurchaseAnalyticsEvent(
                skuDetails.getPriceCurrencyCode(),
                (int) (skuDetails.getPriceAmountMicros() / 10000),
                purchase.getSku(),
                purchase.getOriginalJson(),
                purchase.getSignature());
    }


    /**
     * Keeps the purchase, plus whether it came from history, until its consume response arrives.
     * The history flag decides between purchased and restored on success, and whether failures are
     * reported.
     */
    private class PendingConsumeRequest {
        final Purchase purchase;
        final boolean isFromHistory;

        PendingConsumeRequest(Purchase purchase, boolean isFromHistory) {
            this.purchase = purchase;
            this.isFromHistory = isFromHistory;
        }
    }
    /**
     * The negative button is added only when butNo is given. Either runnable may be null, in which
     * case that button only closes the dialog.
     */
    private void showDebugAlertDialog(String tag, String message, String but, Runnable onOK, String butNo, Runnable onBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(tag)
                .setMessage(message)
                .setPositiveButton(but, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onOK != null) onOK.run();
                    }
                });
        if (butNo != null)
            builder.setNegativeButton(butNo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onBack != null) onBack.run();
                }
            });
        builder.create().show();
    }

    /**
     * With debug off, the YES action runs at once and onBack is never used, so onOK must not be
     * null.
     */
    private void debugConfirm(String tag, String message, Runnable onOK, Runnable onBack) {
        if (debugEnabled) showDebugAlertDialog(TAG + " DEBUG: " + tag, message,
                context.getString(android.R.string.yes), onOK,
                context.getString(android.R.string.no), onBack);
        else onOK.run();
    }

    /**
     * Holds a SKU whose history entry must not be restored while it waits to be consumed. It is
     * set in purchaseItem and cleared by each queryPurchaseHistory call.
     */
    private String debugNoRestoreSku;
    private void debugTryConsumeNonconsumable(@NonNull final Purchase purchase) {
        if (!debugEnabled) return;

        final String purchaseToken = purchase.getPurchaseToken();
        SkuInfo skuInfo = skuInfoList.get(purchase.getSku());
        // Only configured non-consumables are offered, and only if no consume with this token is
        // already pending.
        if (skuInfo != null && skuInfo.skuType == NONCONSUMABLE_PRODUCT
                && !pendingConsumePurchases.containsKey(purchaseToken)) {

            // onBack is null, so choosing NO only closes the dialog. With debug enabled, which the
            // check above ensures, the consume is queued only after confirmation.
            debugConfirm("onPurchasesUpdated",
                    String.format("Non-consumable SKU '%s' is already purchased. Consume it so it can be purchased again?",
                            purchase.getSku()),
                    new Runnable() {
                        @Override
                        public void run() {
                            pendingConsumePurchases.put(purchaseToken, new PendingConsumeRequest(purchase, false));
                            queueConsumeRequest(purchaseToken);
                        }
                    }, null);
        }
    }
}
