// Stand-in for the billing sample's Purchase (not served by any registry): called members only; cannot be created, the stand-in store sells nothing.
package com.android.vending.billing.util;

public class Purchase {
    private String sku;
    private String orderId;
    private String developerPayload;
    private int purchaseState = -1;

    /**
     * Private, unlike the sample's public JSON-parsing constructor, so no Purchase ever exists.
     */
    private Purchase() {}

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase(sku=" + sku + ", orderId=" + orderId + ")";
    }
}
