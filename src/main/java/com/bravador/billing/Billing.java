/*
 * Base class for a store billing backend: subclasses implement support checks, purchases and
 * restores, and report outcomes through the protected notify methods. Each notify method calls
 * every registered observer in the order they were added. The constructor copies the SKU map and
 * reads the debuggable flag once, which then gates debugLog. destroy drops all observers and the
 * context, so nothing is delivered after it.
 */
package com.bravador.billing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@UiThread
public abstract class Billing {
    private static final String TAG = "Billing";

    // Failure codes reported through notifyPurchaseFailed.
    public static final int GENERIC_ERROR = BillingObserver.PurchaseFailureCode.ERROR;
    public static final int OTHER_ERROR = BillingObserver.PurchaseFailureCode.ERROR;
    public static final int BILLING_UNAVAILABLE = BillingObserver.PurchaseFailureCode.BILLING_UNAVAILABLE;
    public static final int INFRASTRUCTURE_ERROR = BillingObserver.PurchaseFailureCode.BILLING_UNAVAILABLE;
    public static final int ITEM_UNAVAILABLE_ERROR = BillingObserver.PurchaseFailureCode.ITEM_UNAVAILABLE;
    public static final int ALREADY_OWNED_ERROR = BillingObserver.PurchaseFailureCode.ITEM_ALREADY_OWNED;

    // Product kinds, as SkuInfo.skuType gives them.
    public static final int CONSUMABLE_PRODUCT = SkuInfo.SkuType.INAPP_CONSUMABLE;
    public static final int NONCONSUMABLE_PRODUCT = SkuInfo.SkuType.INAPP_NONCONSUMABLE;
    public static final int SUBSCRIPTION_PRODUCT = SkuInfo.SkuType.SUBSCRIPTION;

    protected final HashMap<String, SkuInfo> skuInfoList;

    protected final boolean debugEnabled;

    protected Context context;

    private ArrayList<BillingObserver> observers;

    public Billing(Context context, Map<String, SkuInfo> skuInfoList) {
        observers = new ArrayList<>();

        this.context = context;

        // True only when the app is built debuggable; fixed for the object's lifetime.
        debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Presized to the source size; later changes to the caller's map are not seen, though the
        // SkuInfo values are the same objects.
        this.skuInfoList = new HashMap<>(skuInfoList.size());
        this.skuInfoList.putAll(skuInfoList);
    }


    public abstract void restorePurchases();

    public abstract boolean isBillingSupported();

    public abstract void purchaseItem(String sku);

    /**
     * Call this method from your Activity's onActivityResult method.
     *
     * @return true if {@code requestCode} is known, otherwise false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class claims no request code, so it returns false unless a subclass overrides
        // it.
        return false;
    }

    /**
     * Duplicates are not filtered: an observer added twice gets each event twice, and
     * removeObserver takes out one occurrence per call.
     */
    public void addObserver(BillingObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(BillingObserver observer) {
        observers.remove(observer);
    }

    public void destroy() {
        observers.clear();
        // Subclass code that reads context after this sees null.
        context = null;
    }

    protected void notifyProductPurchased(String productId, String storeId, String payload, String receipt, String signature) {
        // Iterates the live list, so a callback must not add or remove observers, or the iterator
        // throws ConcurrentModificationException.
        for (BillingObserver observer : observers) {
            observer.onProductPurchased(productId, storeId, payload, receipt, signature);
        }
    }

    protected void notifyPurchaseRestored(String productId, String storeId, String payload) {
        for (BillingObserver observer : observers) {
            observer.onPurchaseRestored(productId, storeId, payload);
        }
    }

    protected void notifyPurchaseCanceled() {
        for (BillingObserver observer : observers) {
            observer.onPurchaseCanceled();
        }
    }

    protected void notifyPurchaseFailed(int failureCode) {
        for (BillingObserver observer : observers) {
            observer.onPurchaseFailed(failureCode);
        }
    }

    protected void notifyProductInfoReceived(String productId, @Nullable String title,
                                             long priceInMicros, @Nullable String currencyCode,
                                             @Nullable String priceFormatted,
                                             @Nullable String fullDescription) {
        for (BillingObserver observer : observers) {
            observer.onProductInfoReceived(productId, title, priceInMicros, currencyCode, priceFormatted, fullDescription);
        }
    }

    protected void notifyPurchaseAnalyticsEvent(String productId, int status,
                                                @Nullable String orderId,
                                                @Nullable String purchaseToken,
                                                @Nullable String receipt) {
        for (BillingObserver observer : observers) {
            observer.onPurchaseAnalyticsEvent(productId, status, orderId, purchaseToken, receipt);
        }
    }

    protected void notifyExecutionException(Throwable exception) {
        for (BillingObserver observer : observers) {
            observer.onExecutionException(exception);
        }
    }

    protected void debugLog(String message) {
        // Debug builds only; release builds drop the message.
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }

}
