// Stand-in for the billing sample's Inventory (not served by any registry): called members only; always empty.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    Inventory() {}

    /**
     * Every lookup finds nothing here; the sample Inventory returns what the store reported.
     */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>();
    }
}
