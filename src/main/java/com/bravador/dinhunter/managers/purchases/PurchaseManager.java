/*
 * Connects Google Play billing to the native game code. initializePurchases builds a GoogleBilling
 * instance on the UI thread and registers mObserver, and purchase and restore requests are also
 * run on the UI thread. Billing events come back through the observer and are passed to native
 * callbacks queued on the render thread. Each purchase is validated with PlayFab using the price
 * and currency cached from product info. A purchase that arrives before its product info waits in
 * a queue, which is retried whenever product info arrives and after each validation result.
 * Activity destroy releases billing, so initializePurchases can build it again later.
 */
package com.bravador.dinhunter.managers.purchases;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.bravador.billing.Billing;
import com.bravador.billing.BillingObserver;
import com.bravador.billing.google.GoogleBilling;
import com.bravador.dinhunter.Constants;
import com.bravador.dinhunter.EditionConstants;
import com.bravador.dinhunter.R;
import com.bravador.dinhunter.managers.CrashlyticsManager;
import com.bravador.dinhunter.managers.ManagerBase;
import com.bravador.dinhunter.managers.Managers;
import com.bravador.dinhunter.managers.PlayFabManager;
import com.bravador.dinhunter.managers.analytics.GameAnalyticsManager;

import java.util.ArrayList;
import java.util.HashMap;

public final class PurchaseManager
        extends ManagerBase
        implements EditionConstants, Constants {
    private static final String LOG_TAG = PurchaseManager.class.getSimpleName();

    /**
     * Price and text for each sku as reported by billing; a purchase can be validated only once
     * its sku has an entry here, because validation sends this entry's currency and price in
     * cents.
     */
    private final HashMap<String, ProductInfo> productInfoList = new HashMap<>(16);
    /**
     * Purchases that arrived before their sku's product info; only the synchronized methods touch
     * it, so access is guarded by this manager's lock.
     */
    private final ArrayList<PurchaseValidationInfo> pendingPurchasesForValidation = new ArrayList<>(16);

    /**
     * Null until the UI-thread runnable in initializePurchases succeeds, and null again after
     * activity destroy; every use checks for null first.
     */
    private Billing mBilling;

    /**
     * Restore, cancel and fail events are only logged here and then handed to the render thread,
     * where the native callbacks run.
     */
    private BillingObserver mObserver = new BillingObserver() {
        @Override
        public void onProductPurchased(final String sku, final String transactionId, final String purchaseToken, final String inApp, final String receiptSignature) {
            // Unlike the other events, this one is handled at once on the calling thread, under
            // this manager's lock, rather than being queued.
            handleOnProductPurchased(sku, transactionId, purchaseToken, inApp, receiptSignature);
        }

        @Override
        public void onPurchaseRestored(final String sku, final String transactionId, final String purchaseToken) {
            Log.i(LOG_TAG, String.format("-> onPurchaseRestored: sku: %s, transactionId: %s, purchaseToken: %s", sku, transactionId, purchaseToken));
            mManagers.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    onPurchaseRestore(sku, transactionId, purchaseToken);
                }
            });
        }

        @Override
        public void onPurchaseCanceled() {
            // Cancel and fail events carry no sku, so the sku of the last purchase handed to
            // billing is reported instead; it is an empty string if no purchase was ever started.
            Log.i(LOG_TAG, String.format("-> onPurchaseCanceled: prevSku: %s", prevSku));
            mManagers.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    onPurchaseCancel(prevSku);
                }
            });
        }

        @Override
        public void onPurchaseFailed(final int errorCode) {
            Log.i(LOG_TAG, String.format("-> onPurchaseFailed: errorCode: %d", errorCode));
            mManagers.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    onPurchaseFail(prevSku, errorCode);
                }
            });
        }

        @Override
        public void onProductInfoReceived(final String sku, final String priceText, final long priceCents, final String priceCurrencyCode, final String title, final String description) {
            handleOnProductInfoReceived(sku, priceText, priceCents, priceCurrencyCode, title, description);
        }

        @Override
        public void onPurchaseAnalyticsEvent(final String currency, final int priceCents, final String sku, final String receipt, final String signature) {
            // Sent once PlayFab validated the purchase (performPurchaseValidation), not here.
        }

        @Override
        public void onExecutionException(Throwable throwable) {
            // Exceptions raised inside billing are sent to Crashlytics instead of being thrown
            // here.
            CrashlyticsManager.logException(throwable);
        }
    };

    /**
     * Static, so it is shared by all instances and outlives any one manager; it is set only when a
     * purchase is actually handed to billing.
     */
    private static String prevSku = "";

    public PurchaseManager(Managers managers) {
        super(managers);
    }

    @Override
    public synchronized void mainActivityOnDestroy() {
        super.mainActivityOnDestroy();

        // The observer is removed before destroy so no late events arrive, and nulling the field
        // lets a later initializePurchases build a fresh instance.
        if (mBilling != null) {
            mBilling.removeObserver(mObserver);
            mBilling.destroy();
            mBilling = null;
        }
    }

    @Override
    public synchronized void mainActivityOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.mainActivityOnActivityResult(requestCode, resultCode, data);

        if (mBilling != null) {
            // Billing flows that open another activity deliver their result here, so purchases
            // depend on this forwarding.
            mBilling.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns at once if billing already exists or the product list is null or empty; otherwise
     * creation is posted to the UI thread, so billing does not exist yet when this method returns.
     */
    public synchronized void initializePurchases(final SkuInfo[] products) {
        if (mBilling != null) {
            return;
        }

        if (products == null || products.length == 0) {
            Log.e(LOG_TAG, "initializePurchases: products list is null or empty!");
            return;
        }

        mManagers.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because two calls made before the first runnable ran would both
                // pass the outer check.
                if (mBilling != null) {
                    return;
                }

                // Converts each product to the billing library's SkuInfo, keyed by sku; if two
                // products share a sku, the later one wins.
                HashMap<String, com.bravador.billing.SkuInfo> skuInfo = new HashMap<>(products.length);
                for(SkuInfo product : products) {
                    skuInfo.put(
                            product.sku,
                            new com.bravador.billing.SkuInfo(product.sku, product.skuType, product.noVerify)
                    );
                }

                // If construction throws, mBilling stays null, and later purchase or restore
                // requests show the not-supported message.
                try {
                    mBilling =
                            new GoogleBilling(mManagers.getMainActivity(),
                                    "YOUR_GOOGLE_PLAY_LICENSE_KEY"
                                    , skuInfo);

                    mBilling.addObserver(mObserver);
                } catch (Exception ignored) {
                    // Billing stays unavailable
                }
            }
        });
    }

    /**
     * The result arrives later: success only after validation, failure through onPurchaseFail on
     * the render thread.
     */
    public synchronized void purchaseProduct(final String sku) {
        Log.d(LOG_TAG, String.format("purchaseProduct: productId: '%s'", sku));

        mManagers.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Offline, or online without usable billing, both fall through to report failure
                // code 7 for this sku; only the second case also shows the toast.
                if (mManagers.getInternetUtils().isOnline(true)) {
                    if (mBilling != null && mBilling.isBillingSupported()) {
                        // Set before purchaseItem so that a cancel or fail event from this flow is
                        // reported against this sku.
                        prevSku = sku;
                        mBilling.purchaseItem(sku);
                        return;
                    }
                    reportPurchasesAreNotSupported();
                }

                mManagers.queueOnRenderThread(new Runnable() {
                    @Override
                    public void run() {
                        onPurchaseFail(sku, 7);
                    }
                });
            }
        });
    }

    /**
     * Unlike purchaseProduct, nothing is sent to native code when offline or unsupported; restored
     * items come back through onPurchaseRestored.
     */
    public synchronized void restorePurchases() {
        Log.d(LOG_TAG, "restorePurchases");

        mManagers.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mManagers.getInternetUtils().isOnline(true)) {
                    if (mBilling != null && mBilling.isBillingSupported()) {
                        mBilling.restorePurchases();
                    } else {
                        reportPurchasesAreNotSupported();
                    }
                }
            }
        });
    }

    /**
     * Caches the info first, then notifies native code, then retries queued purchases, since this
     * sku may be the one they were waiting for.
     */
    private synchronized void handleOnProductInfoReceived(final String sku, final String priceText, final long priceCents, final String priceCurrencyCode, final String title, final String description) {
        productInfoList.put(
                sku,
                new ProductInfo(priceText, priceCents, priceCurrencyCode, title, description)
        );

        mManagers.queueOnRenderThread(new Runnable() {
            @Override
            public void run() {
                onProductInfoReceived(sku, priceText, priceCents, priceCurrencyCode, title, description);
            }
        });

        processPendingValidationQueue();
    }

    private synchronized void handleOnProductPurchased(final String sku, final String transactionId, final String purchaseToken, final String inApp, final String receiptSignature) {
        Log.i(LOG_TAG, String.format("-> onProductPurchased: sku: %s, transactionId: %s, purchaseToken: %s", sku, transactionId, purchaseToken));

        // Check for duplicates
        for(PurchaseValidationInfo validationInfo : pendingPurchasesForValidation) {
            // Only purchases still waiting in the queue are compared; a purchase sent straight to
            // validation is not kept, so a repeat of it is validated again.
            if (validationInfo.sku.equals(sku) && validationInfo.transactionId.equals(transactionId)) {
                Log.w(LOG_TAG, String.format("-> onProductPurchased: Duplicate product purchase received! sku: %s, transactionId: %s, purchaseToken: %s", sku, transactionId, purchaseToken));
                return;
            }
        }

        // With a cached price, validation starts now; otherwise the purchase waits until
        // handleOnProductInfoReceived caches this sku.
        ProductInfo pi = productInfoList.get(sku);
        if (pi != null) {
            performPurchaseValidation(sku, transactionId, purchaseToken, pi.priceCurrencyCode, pi.priceCents, inApp, receiptSignature);
        } else {
            pendingPurchasesForValidation.add(
                    new PurchaseValidationInfo(sku, transactionId, purchaseToken, inApp, receiptSignature)
            );
        }
    }

    /**
     * Sends the purchase with the cached currency and cents to PlayFab; either result notifies
     * native code on the render thread and then makes another pass over the queue.
     */
    private void performPurchaseValidation(final String sku, final String transactionId, final String purchaseToken, final String currency, final long productPriceCents, final String inApp, final String receiptSignature) {
        PlayFabManager service = mManagers.getPlayFabManager();
        if (service != null) {
            service.ValidateGooglePlayPurchase(sku, currency, productPriceCents, inApp, receiptSignature, new PurchaseValidationCallbacks() {
                @Override
                public void onSuccess(final String sku) {
                    Log.i(LOG_TAG, String.format("-> onProductPurchased: ValidateGooglePlayPurchase: onSuccess: sku: %s", sku));

                    // Analytics are logged only here, after a successful validation.
                    GameAnalyticsManager gameAnalyticsManager = mManagers.getGameAnalyticsManager();
                    if (gameAnalyticsManager != null) {
                        gameAnalyticsManager.eventInAppPurchase(currency, (int)productPriceCents, sku, inApp, receiptSignature);
                    }

                    mManagers.queueOnRenderThread(new Runnable() {
                        @Override
                        public void run() {
                            onPurchaseSuccess(sku, transactionId, purchaseToken);
                        }
                    });

                    processPendingValidationQueue();
                }

                @Override
                public void onFailure(final String sku, final boolean permanent) {
                    Log.i(LOG_TAG, String.format("-> onProductPurchased: ValidateGooglePlayPurchase: onFailure: sku: %s, permanent: %b", sku, permanent));

                    mManagers.queueOnRenderThread(new Runnable() {
                        @Override
                        public void run() {
                            // A permanent failure reports code 5 and any other failure reports
                            // code 6.
                            onPurchaseFail(sku, permanent ? 5 : 6);
                        }
                    });

                    processPendingValidationQueue();
                }
            });
        }
    }

    /**
     * Validates and removes every queued purchase whose sku now has product info, keeping the rest
     * in order. For example, with queue [A, B, C] and info only for B: i=0 keeps A and moves to
     * i=1; B is removed, C shifts to index 1, and i stays 1; C is kept and i=2 ends the loop,
     * leaving [A, C].
     */
    private synchronized void processPendingValidationQueue() {
        if (pendingPurchasesForValidation.size() > 0) {
            for (int i = 0; i < pendingPurchasesForValidation.size(); ) {
                PurchaseValidationInfo validationInfo = pendingPurchasesForValidation.get(i);
                ProductInfo pi = productInfoList.get(validationInfo.sku);
                if (pi != null) {
                    // Removed before validating and without advancing i, because the next entry
                    // shifts into index i.
                    pendingPurchasesForValidation.remove(i);

                    performPurchaseValidation(validationInfo.sku, validationInfo.transactionId, validationInfo.purchaseToken, pi.priceCurrencyCode, pi.priceCents, validationInfo.inApp, validationInfo.receiptSignature);

                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Must run on the UI thread because it shows a Toast; both callers call it from inside
     * runOnUiThread runnables.
     */
    private void reportPurchasesAreNotSupported() {
        Log.e(LOG_TAG, "In-app purchases are not supported");

        String message = mManagers.getMainActivity().getString(R.string.purchasesNotSupported);

        Toast.makeText(mManagers.getMainActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Holds a purchase until its product info arrives; price and currency are looked up when it
     * leaves the queue, not stored here.
     */
    private class PurchaseValidationInfo {
        final String sku;
        final String transactionId;
        final String purchaseToken;
        final String inApp;
        final String receiptSignature;

        PurchaseValidationInfo(String sku, String transactionId, String purchaseToken, String inApp, String receiptSignature) {
            this.sku = sku;
            this.transactionId = transactionId;
            this.purchaseToken = purchaseToken;
            this.inApp = inApp;
            this.receiptSignature = receiptSignature;
        }
    }

    /**
     * Cached billing data for one sku; validation reads its priceCents and priceCurrencyCode.
     */
    private class ProductInfo {
        public final String priceText;
        public final long priceCents;
        public final String priceCurrencyCode;
        public final String title;
        public final String description;

        ProductInfo(String priceText, long priceCents, String priceCurrencyCode, String title, String description) {
            this.priceText = priceText;
            this.priceCents = priceCents;
            this.priceCurrencyCode = priceCurrencyCode;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Implemented in native code; every call to these methods in this class is queued to the
     * render thread.
     */
    private native static void onProductInfoReceived(String sku, String priceText, long priceCents, String priceCurrencyCode, String title, String description);

    private native static void onPurchaseSuccess(String sku, String transactionId, String purchaseToken);

    private native static void onPurchaseRestore(String sku, String transactionId, String purchaseToken);

    private native static void onPurchaseCancel(String sku);

    private native static void onPurchaseFail(String sku, int errorCode);
}
