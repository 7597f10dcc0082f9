// Stand-in for the billing sample's SkuDetails (not served by any registry): called members only; the stand-in store lists no product.
package com.android.vending.billing.util;

public class SkuDetails {
    private String price;

    /**
     * Private here; the sample builds one from store JSON.
     */
    private SkuDetails() {}

    public String getPrice() {
        return price;
    }
}
