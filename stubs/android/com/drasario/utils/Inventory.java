// Stand-in for the in-app billing helper's inventory: with no store here it holds no purchases, and product
// details only where a test gave the billing stand-in some.
package com.drasario.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
