/*
 * Stand-in for the Play Billing client. There is no store here: the catalogue is empty, no
 * purchase was made before, and the user never pays, so every purchase flow ends as cancelled.
 * A purchase that the store holds and that was not consumed is owned, and is not sold again.
 * Answers come on the main thread, as the library gives them. The catalogue, the history and a
 * paying user live in package-private fields, which only code among the tests sets.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponse {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponse() {
        }
    }

    /** The store's products. */
    static final List<SkuDetails> catalogue = new ArrayList<>();
    /** Purchases made before, as the store keeps them. */
    static final List<Purchase> history = new ArrayList<>();
    /** Whether the user pays in the purchase flow, and the signature the store gives a purchase. */
    static boolean userPays = false;
    static String storeSignature = "";

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub, while the library's builder keeps it to bind to the
     * store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This stub always reports OK once the posted task runs and never calls
     * onBillingServiceDisconnected, while the library can report failure codes and lost
     * connections.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalogue) {
            if (params.skus.contains(details.getSku()) && details.getType().equals(params.skuType)) {
                found.add(details);
            }
        }
        answer(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, found);
            }
        });
    }

    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener responseListener) {
        final List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : history) {
            if (skuType.equals(typeOf(purchase.getSku()))) {
                found.add(purchase);
            }
        }
        answer(new Runnable() {
            @Override
            public void run() {
                responseListener.onPurchaseHistoryResponse(BillingResponse.OK, found);
            }
        });
    }

    /**
     * The activity is ignored and no purchase screen is shown, unlike the library.
     */
    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        for (Purchase owned : history) {
            if (owned.getSku().equals(params.getSku())) {
                return BillingResponse.ITEM_ALREADY_OWNED;
            }
        }
        answer(new Runnable() {
            @Override
            public void run() {
                if (!userPays) {
                    Log.i(TAG, "purchase flow for " + params.getSku() + ": the user did not pay");
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                    return;
                }
                final List<Purchase> purchases = new ArrayList<>();
                try {
                    final String token = "token-" + params.getSku() + "-" + System.nanoTime();
                    purchases.add(new Purchase(new JSONObject()
                            .put("orderId", "order-" + token)
                            .put("productId", params.getSku())
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseToken", token).toString(), storeSignature));
                } catch (JSONException e) {
                    listener.onPurchasesUpdated(BillingResponse.ERROR, null);
                    return;
                }
                history.addAll(purchases);
                listener.onPurchasesUpdated(BillingResponse.OK, purchases);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener responseListener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        for (Purchase purchase : new ArrayList<>(history)) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                history.remove(purchase);
                code = BillingResponse.OK;
            }
        }
        final int responseCode = code;
        answer(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    private static String typeOf(String sku) {
        for (SkuDetails details : catalogue) {
            if (details.getSku().equals(sku)) {
                return details.getType();
            }
        }
        return SkuType.INAPP;
    }

    /** Answers on the main thread while connected; a client whose connection ended hears nothing. */
    private void answer(final Runnable answer) {
        // In this stub a request made after endConnection gets no answer at all, while the library
        // calls the listener with SERVICE_DISCONNECTED.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ready) {
                    answer.run();
                }
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This stub has no null check, while the library's build throws IllegalArgumentException
         * when no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
