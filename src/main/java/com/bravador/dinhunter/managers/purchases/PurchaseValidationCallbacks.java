/*
 * Callbacks reporting one purchase validation's result, marking failures as permanent or not.
 */
package com.bravador.dinhunter.managers.purchases;

public interface PurchaseValidationCallbacks {
    void onSuccess(String productId);
    void onFailure(String productId, boolean permanent);
}
