// Stand-in for the in-app billing helper's inventory: with no store here it holds no purchases and no
// product details.
package com.drasario.utils;

public class Inventory {

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
