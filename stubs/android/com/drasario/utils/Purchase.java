// Stand-in for the in-app billing helper's purchase record: product id, order id and purchase token.
package com.drasario.utils;

public class Purchase {

    private final String mSku;
    private final String mOrderId;
    private final String mToken;

    public Purchase(String sku, String orderId, String token) {
        mSku = sku;
        mOrderId = orderId;
        mToken = token;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku + " order " + mOrderId;
    }
}
