/*
 * Callback contract for billing events, which Billing's notify methods deliver to each registered
 * observer. There is one callback per outcome: a completed purchase, a restored purchase, a
 * cancellation, a failure with a code, product details, an analytics record, and an exception
 * raised while a billing operation ran. Every method is abstract, so a subclass must handle all of
 * them, even if only with an empty body.
 */
package com.bravador.billing;

import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@UiThread
public abstract class BillingObserver {

    public abstract void onProductPurchased(String productId, String storeId, String payload, String receipt, String signature);

    public abstract void onPurchaseRestored(String productId, String storeId, String payload);

    public abstract void onPurchaseCanceled();

    public abstract void onPurchaseFailed(@PurchaseFailureCode int failureCode);

    /**
     * Only productId and the price are required; the text fields may be null.
     */
    public abstract void onProductInfoReceived(String productId, @Nullable String title,
                                                  long priceInMicros, @Nullable String currencyCode,
                                                  @Nullable String priceFormatted,
                                                  @Nullable String fullDescription);

    public abstract void onPurchaseAnalyticsEvent(String productId, int status,
                                                  @Nullable String orderId,
                                                  @Nullable String purchaseToken,
                                                  @Nullable String receipt);

    public abstract void onExecutionException(Throwable exception);


    /**
     * Source-retained, so only lint checks that failureCode is one of the listed constants; at
     * runtime it is a plain int.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PurchaseFailureCode.ERROR, PurchaseFailureCode.BILLING_UNAVAILABLE,
            PurchaseFailureCode.ITEM_UNAVAILABLE, PurchaseFailureCode.ITEM_ALREADY_OWNED,
            PurchaseFailureCode.ITEM_NOT_OWNED, PurchaseFailureCode.PURCHASE_VALIDATION_FAILED})
    public @interface PurchaseFailureCode {
        // Codes run from 0 to 5; any other value falls outside the declared set.
        int ERROR = 0;
        int BILLING_UNAVAILABLE = 1;
        int ITEM_UNAVAILABLE = 2;
        int ITEM_ALREADY_OWNED = 3;
        int ITEM_NOT_OWNED = 4;
        int PURCHASE_VALIDATION_FAILED = 5;
    }

}
