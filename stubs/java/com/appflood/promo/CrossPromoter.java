/* Stand-in for AppFlood's cross-promotion session that image requests are made for. */
package com.appflood.promo;

import android.content.Context;

public final class CrossPromoter {
    public final String name;
    public final Context context;

    public CrossPromoter(String name, Context context) {
        this.name = name;
        this.context = context;
    }
}
