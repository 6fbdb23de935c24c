/*
 * Immutable description of one store product: its SKU string, a type code from the SkuType set,
 * and a noVerify flag.
 */
package com.bravador.billing;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class SkuInfo {

    public SkuInfo(String sku, int skuType, boolean noVerify) {
        this.sku = sku;
        this.skuType = skuType;
        this.noVerify = noVerify;
    }

    /**
     * SOURCE retention drops the annotation after compiling, so skuType is a plain int at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        int INAPP_CONSUMABLE = 0;
        int INAPP_NONCONSUMABLE = 1;
        int SUBSCRIPTION = 2;
    }

    public final String sku;
    public final @SkuType
    int skuType;
    public final boolean noVerify;
}
