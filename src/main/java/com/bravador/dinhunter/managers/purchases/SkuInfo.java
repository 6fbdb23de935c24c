/*
 * One purchasable product given to initializePurchases, which converts it into the billing
 * library's SkuInfo.
 */
package com.bravador.dinhunter.managers.purchases;

class SkuInfo {
    public final String sku;
    public final int   skuType;
    public final boolean noVerify;

    SkuInfo(String sku, int skuType, boolean noVerify) {
        this.sku = sku;
        this.skuType = skuType;
        this.noVerify = noVerify;
    }
}
