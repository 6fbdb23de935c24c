/*
 * Validates a Google Play purchase from its price, receipt and signature, answering through
 * callbacks.
 */
package com.bravador.dinhunter.managers.purchases;

public interface PurchaseValidationService {
    void ValidateGooglePlayPurchase(String productId, String currencyCode, Long purchasePrice, String receipt, String signature, PurchaseValidationCallbacks callbacks);
}
